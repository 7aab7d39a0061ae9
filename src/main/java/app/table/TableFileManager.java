/*
 * Maintains a JSON settings file named dalritoTable.csv in a DalritoTable folder at the external
 * storage root. The file starts with a byte order mark and holds an object whose Table array lists
 * package names mapped from the preference item list, plus SPOZ counters and several empty fields.
 * createTableFile writes a fresh object when the file is new. For an existing file, it calls
 * writeTableJson, which keeps existing keys and overwrites the table-related ones. resetTableFile
 * tries that rewrite and, if it does not succeed, deletes and recreates the file.
 */
package app.table;

import android.content.Context;
import android.os.Environment;

import app.settings.Preferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableFileManager {
    /**
     * Holds JSON despite the csv extension.
     */
    private String fileName = "dalritoTable.csv";
    private String tableKey = "Table";
    private String openCourseKey = "OpenCourse";
    private String todayCourseKey = "TodayCourse";
    private String trainingKey = "TrainingAPP";
    private String accountKey = "account";
    private String memberCodeKey = "memberCode";
    private String moreSpozKey = "moreSPOZ";
    private String presetSpozKey = "presetSPOZ";

    /**
     * mkdir creates only the last path segment, and its result is ignored.
     */
    private void ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Lines are joined without separators, and the method returns null on any read error. Joining
     * is fine for JSON, because newlines between tokens are only whitespace.
     */
    private String readFileText(File file) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * In global mode six names have their own package and any other name, "SPOZ_Multiplayer"
     * included, gets the multiplayer package. Otherwise only TAKA and SPOZ are mapped, and every
     * other name, such as "SODA", gets the mesoda package.
     */
    private String packageFor(String page, boolean global) {
        if (global) {
            if (page.contentEquals("TAKA")) return "com.MemoryBillionaire.PR";
            if (page.contentEquals("SODA")) return "com.soda.health";
            if (page.contentEquals("MeSODA")) return "com.dalrito.mesoda.community";
            if (page.contentEquals("SPOZ")) return "com.dalrito.spoz.community";
            if (page.contentEquals("KADA")) return "com.dalrito.kada";
            if (page.contentEquals("SMat")) return "com.example.whiztoys";
            return "com.dalrito.spoz.multiplayer";
        } else {
            if (page.contentEquals("TAKA")) return "com.MemoryBillionaire.CN";
            if (page.contentEquals("SPOZ")) return "com.dalrito.spoz";
            return "com.dalrito.mesoda";
        }
    }

    /**
     * Returns false when content is not JSON or the file cannot be written.
     */
    private boolean writeTableJson(Context context, String content, File file) {
        try {
            // Parsing happens before the stream opens, so content that is not JSON fails here and
            // leaves the file untouched. Opening with append false truncates the file.
            JSONObject jo = new JSONObject(content);
            int spozCount = 0;
            int presetSpoz = 0;
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
            // byte order mark
            out.write(0xFEFF);

            Preferences prefs = Preferences.getInstance(context);
            boolean isGlobal = prefs.isGlobal();
            List<String> list = isGlobal ? prefs.getTableItems() : prefs.getPersonalItems();
            JSONArray ja = new JSONArray();
            // The last SPOZ-type item decides presetSpoz. For example, [SPOZ, SODA,
            // SPOZ_Multiplayer] gives spozCount 2 and presetSpoz 2.
            for (String item : list) {
                if (item.contentEquals("SPOZ")) {
                    spozCount++;
                    presetSpoz = 1;
                } else if (item.contentEquals("SPOZ_Multiplayer")) {
                    spozCount++;
                    presetSpoz = 2;
                }
                ja.put(packageFor(item, isGlobal));
            }

            jo.put(moreSpozKey, spozCount);
            jo.put(presetSpozKey, presetSpoz);
            // Only these five keys are overwritten; other keys already in the file, such as
            // account or memberCode, keep their values.
            jo.put(tableKey, ja);
            jo.put(trainingKey, "");
            jo.put(todayCourseKey, new JSONArray());

            out.write(jo.toString());
            out.flush();
            out.close();
            return true;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } catch (JSONException e4) {
            e4.printStackTrace();
        }
        // Reached after any of the caught exceptions.
        return false;
    }

    public void ensureTableFile(Context context) {
        String tableDir = getTableDir(context);
        File tableFile = new File(tableDir + "/" + fileName);
        if (!tableFile.exists()) {
            createTableFile(context);
        }
    }

    public String getTableDir(Context context) {
        // Always under the external storage root; the folder is checked, and created if missing,
        // on every call.
        String externalDir = Environment.getExternalStorageDirectory() + "/DalritoTable";
        ensureDirectory(externalDir);
        return externalDir;
    }

    public boolean createTableFile(Context context) {
        String tableDir = getTableDir(context);
        File tableFile = new File(tableDir + "/" + fileName);

        try {
            // createNewFile returns false when the file already exists. In that case the existing
            // file is rewritten, but the method still returns false, so true means only that a new
            // file was created and filled.
            if (!tableFile.createNewFile()) {
                String content = readFileText(tableFile);
                if (content != null) {
                    writeTableJson(context, content, tableFile);
                }
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // The file was just created empty, so appending is the same as writing from the start.
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(tableFile, true), "UTF-8"));
            // byte order mark
            out.write(0xFEFF);

            Preferences prefs = Preferences.getInstance(context);
            boolean isGlobal = prefs.isGlobal();
            List<String> list = isGlobal ? prefs.getTableItems() : prefs.getPersonalItems();
            JSONObject jo = new JSONObject();
            JSONArray ja = new JSONArray();
            int spozCount = 0;
            int presetSpoz = 0;
            for (String item : list) {
                if (item.contentEquals("SPOZ")) {
                    spozCount++;
                    presetSpoz = 1;
                }
                if (item.contentEquals("SPOZ_Multiplayer")) {
                    spozCount++;
                    presetSpoz = 2;
                }
                ja.put(packageFor(item, isGlobal));
            }

            jo.put(moreSpozKey, spozCount);
            jo.put(tableKey, ja);
            // Defaults that exist only in a freshly created file; writeTableJson never sets these
            // three keys.
            jo.put(openCourseKey, 0);
            jo.put(accountKey, "");
            jo.put(memberCodeKey, "");
            jo.put(presetSpozKey, presetSpoz);
            jo.put(trainingKey, "");
            jo.put(todayCourseKey, new JSONArray());

            out.write(jo.toString());
            out.flush();
            out.close();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return false;
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            return false;
        } catch (IOException e3) {
            e3.printStackTrace();
            return false;
        } catch (JSONException e4) {
            e4.printStackTrace();
            return false;
        }

        return true;
    }

    public void resetTableFile(Context context) {
        String tableDir = getTableDir(context);
        File tableFile = new File(tableDir + "/" + fileName);

        boolean valid = false;
        try {
            // valid becomes true only when an existing file was read and rewritten successfully. A
            // file that did not exist is created empty here, so it is then deleted and rebuilt
            // with defaults.
            if (!tableFile.createNewFile()) {
                String content = readFileText(tableFile);
                if (content != null) {
                    valid = writeTableJson(context, content, tableFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!valid) {
            // Deleting first makes createNewFile succeed inside createTableFile, so it writes the
            // full default object.
            tableFile.delete();
            createTableFile(context);
        }
    }
}
