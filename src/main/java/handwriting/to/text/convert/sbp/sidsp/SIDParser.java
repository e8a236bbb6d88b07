/*
 * Loads and deserializes the SID configuration. getConfigJSON first asks getFromRemoteJSON, which
 * here always returns an empty string, so it falls back to reading the raw resource as UTF-8 text.
 * parse then maps that JSON onto SIDsConfig and its SIDItem list with Gson. Both steps print and
 * swallow exceptions, so a failed resource read leaves an empty string and a failed parse returns
 * null.
 */
package handwriting.to.text.convert.sbp.sidsp;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SIDParser {

    /**
     * Copies the stream in 1024-char chunks into a StringWriter; the finally block closes the
     * underlying input stream even if reading throws.
     */
    protected String getFromResourcesJSON(Context context, int rjson) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(rjson);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        String jsonString = writer.toString();
        return jsonString;
    }

    protected String getFromRemoteJSON(Context context) {
        String res = "";
        return res;
    }

    /**
     * A non-empty remote result is used as is; otherwise the raw resource with id r_jsons is read.
     */
    public String getConfigJSON(Context context,int r_jsons){
        String json_cfg = getFromRemoteJSON(context);
        if(TextUtils.isEmpty(json_cfg)){
            try {
                json_cfg = getFromResourcesJSON(context,r_jsons);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json_cfg;
    }

    public SIDsConfig parse(String json_string) {
        SIDsConfig res = null;
        try {
            Gson gson = new GsonBuilder().create();
            res = gson.fromJson(json_string, SIDsConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Gson fills these fields by reflection using their names as JSON keys, so renaming a field
     * silently leaves it at its default value.
     */
    public static class SIDItem {
        private int order;
        private String sid;

        private HashMap<String,String> trialText;
        private HashMap<String,String> purchaseText;
        private HashMap<String,String> buttonText;

        public int getOrder() {
            return order;
        }

        public String getSid() {
            return sid;
        }

        public HashMap<String, String> getTrialText() {
            return trialText;
        }

        public HashMap<String, String> getPurchaseText() {
            return purchaseText;
        }

        public HashMap<String, String> getButtonText() {
            return buttonText;
        }
    }


    /**
     * The snake_case field names are the JSON keys Gson fills, so they must match the config file
     * exactly.
     */
    public static class SIDsConfig {
        private int trial_period;
        private HashMap<String,String> trial_text1;
        private HashMap<String,String> trial_text2;

        private List<SIDItem> sids;

        public int getTrial_period() {
            return trial_period;
        }

        public HashMap<String, String> getTrial_text1() {
            return trial_text1;
        }

        public HashMap<String, String> getTrial_text2() {
            return trial_text2;
        }

        public List<SIDItem> getSids() {
            return sids;
        }

        public List<SIDItem> getSidsSorted(){
            // Sorts the list in place and returns that same list, so later getSids calls also see
            // the sorted order.
            Collections.sort(sids, new Comparator<SIDItem>() {
                @Override
                public int compare(SIDItem o1, SIDItem o2) {
                    // Sorts ascending by order: for orders 3 and 1, 3 - 1 = 2 > 0, so the item
                    // with order 1 comes first.
                    return o1.getOrder() - o2.getOrder();
                }
            });
            return sids;
        }
    }
}
