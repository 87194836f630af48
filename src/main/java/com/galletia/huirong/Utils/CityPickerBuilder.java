/*
 * Builds a two-level province/city picker from the bundled city.json. build parses the file once
 * into a JSONArray, derives the name lists the picker shows, and keeps the array for the selection
 * listener. That listener maps the picked indexes back to the ids and city name. readAsset throws
 * an unchecked exception when the asset cannot be read, so build fails instead of returning an
 * empty picker.
 */
package com.galletia.huirong.Utils;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPickerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The province and city picker. Its data is assets/city.json: a list of provinces, each with its
 * id, name and cities (id and name). A pick calls callback.onError(provinceId, cityId, cityName).
 */
public class CityPickerBuilder {

    public OptionsPickerView build(Activity activity, final JsonCallback callback) {
        final JSONArray provinces = JSONArray.parseArray(readAsset(activity, "city.json"));

        // Both lists follow the JSONArray's order: provinceNames.get(i) and cityNames.get(i)
        // belong to provinces.getJSONObject(i). The listener relies on that order to turn indexes
        // back into ids.
        List<String> provinceNames = new ArrayList<>();
        List<List<String>> cityNames = new ArrayList<>();
        for (int i = 0; i < provinces.size(); i++) {
            JSONObject province = provinces.getJSONObject(i);
            provinceNames.add(province.getString("name"));
            JSONArray cities = province.getJSONArray("cities");
            List<String> names = new ArrayList<>();
            for (int j = 0; j < cities.size(); j++) {
                names.add(cities.getJSONObject(j).getString("name"));
            }
            cityNames.add(names);
        }

        OptionsPickerView picker = new OptionsPickerView(activity, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // options1 and options2 index the same array the lists were built from; options3
                // is unused because the picker has two levels. Picking province 0 and city 2
                // reports province 0's id and the id and name of its third city.
                JSONObject province = provinces.getJSONObject(options1);
                JSONObject city = province.getJSONArray("cities").getJSONObject(options2);
                callback.onError(province.getIntValue("id"), city.getIntValue("id"), city.getString("name"));
            }
        });
        picker.setPicker(provinceNames, cityNames);
        return picker;
    }

    /**
     * Reads the asset in 4096-byte chunks into memory and decodes it as UTF-8.
     */
    private static String readAsset(Activity activity, String fileName) {
        try {
            InputStream in = activity.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
