/*
 * Reads the settings file config/config.json with json-simple and writes a default file when it is
 * absent. Every getter opens and parses the whole file again, so entries added by Main.addNewProxy
 * show up on the next call. Port, repeat time and the delete flag are stored as JSON strings, so
 * each getter converts the value through String.valueOf and a parse call.
 */
package org.rallaro;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.dhaverdLogs.DhaverdLogs;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class loadConfig {    
    
    
    /**
     * A top-level value that is not a JSON object fails the cast with a ClassCastException; the
     * reader is closed either way.
     */
    public static JSONObject getJsonObjConfig () throws IOException, ParseException {
        File config = getConfigFile();
        try (FileReader reader = new FileReader(config)) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }
    
    /**
     * The path is relative to the working directory. A missing file is replaced by a default
     * holding every key the start reads, with an empty proxy list. The config directory must
     * already exist.
     */
    public static File getConfigFile () throws IOException {
        File config = new File ("config/config.json");
        if (config.exists()) return config;
        createConfig(config);
        return config;
    }
    
    /**
     * Opens in append mode, but it is only called when the file does not exist, so the file ends
     * up holding exactly these lines.
     */
    public static void createConfig (File config) throws IOException {
        String[] props = {"{",
                          "\t\"port\" : \"7458\",",
                          "\t\"setRepeatTimeMs\" : \"5000\",",
                          "\t\"deleteBySevenDays\" : \"true\",",
                          "\t\"proxyList\" : [",
                          "\t]",
                          "}"};
        FileWriter writer = new FileWriter(config, true);
        for (int i = 0; i < props.length; i++) writer.write(props[i]+"\n");
        writer.close();
    }
    
    /**
     * Example: "7458" gives 7458; a missing key yields the text "null", which parseInt rejects
     * with NumberFormatException.
     */
    public static int getSocketPort () throws IOException, ParseException {        
        JSONObject jo = getJsonObjConfig();
        String result = String.valueOf(jo.get("port"));
        DhaverdLogs.setLog("Config Loading", "Port loaded: "+result, true, false);
        return Integer.parseInt(result);
    }
    
    public static List<String> getProxyList () throws IOException, ParseException {        
        JSONObject jo = getJsonObjConfig();
        // The JSON array is returned as the list itself. The count is logged with the same flags
        // as the other getters and each item with the opposite pair.
        List<String> result = (List<String>) jo.get("proxyList");
        DhaverdLogs.setLog("Config Loading", "Proxy list loaded. Items count: "+result.size(), true, false);
        for (String line : result) DhaverdLogs.setLog("Config Loading", "Proxy list item: "+line, false, true);        
        return result;
    }
    
    public static int getRepeatTime () throws IOException, ParseException {        
        JSONObject jo = getJsonObjConfig();
        String result = String.valueOf(jo.get("setRepeatTimeMs"));
        DhaverdLogs.setLog("Config Loading", "Repeat time loaded: "+result, true, false);
        return Integer.parseInt(result);
    }
    
    /**
     * Only "true", in any letter case, gives true; any other text, including "null" for a missing
     * key, gives false.
     */
    public static boolean getDeleteTime () throws IOException, ParseException {        
        JSONObject jo = getJsonObjConfig();
        String result = String.valueOf(jo.get("deleteBySevenDays"));
        DhaverdLogs.setLog("Config Loading", "Delete by seven days: "+result, true, false);
        return Boolean.parseBoolean(result);
    }    
}
