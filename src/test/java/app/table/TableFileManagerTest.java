package app.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import app.settings.Preferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TableFileManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = Preferences.getInstance(app);
    private final TableFileManager manager = new TableFileManager();

    public static File tableFile() {
        return new File(Environment.getExternalStorageDirectory(), "DalritoTable/dalritoTable.csv");
    }

    public static JSONObject readTable() throws Exception {
        byte[] bytes = Files.readAllBytes(tableFile().toPath());
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(bytes, 3));
        return new JSONObject(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8));
    }

    public static String packages() throws Exception {
        return readTable().getJSONArray("Table").toString();
    }

    @Test
    public void ensureCreatesTheFileOnceWithTheModesPackages() throws Exception {
        assertFalse(tableFile().exists());
        prefs.setSelectedTable(Arrays.asList("TAKA", "SPOZ", "SPOZ_Multiplayer", "SMat"));
        manager.ensureTableFile(app);
        JSONObject table = readTable();
        assertEquals("[\"com.MemoryBillionaire.PR\",\"com.dalrito.spoz.community\","
                + "\"com.dalrito.spoz.multiplayer\",\"com.example.whiztoys\"]",
                table.getJSONArray("Table").toString());
        assertEquals(2, table.getInt("moreSPOZ"));
        assertEquals(2, table.getInt("presetSPOZ"));
        assertEquals(0, table.getInt("OpenCourse"));
        assertEquals("", table.getString("account") + table.getString("memberCode") + table.getString("TrainingAPP"));

        // an existing file is left as it is
        prefs.setSelectedTable(Arrays.asList("KADA"));
        manager.ensureTableFile(app);
        assertEquals(table.toString(), readTable().toString());
    }

    @Test
    public void createAndResetRewriteTheModesKeysAndResetRecreatesAnUnreadableFile() throws Exception {
        tableFile().getParentFile().mkdirs();
        Files.write(tableFile().toPath(), "\uFEFF{\"account\":\"kept\",\"OpenCourse\":3,\"Table\":[\"x\"],\"TodayCourse\":[1]}"
                .getBytes(StandardCharsets.UTF_8));
        prefs.setCommunityType(false);
        prefs.setSelectedPersonal(Arrays.asList("SPOZ"));
        assertFalse(manager.createTableFile(app));
        JSONObject table = readTable();
        assertEquals("[\"com.dalrito.spoz\"]", table.getJSONArray("Table").toString());
        assertEquals(1, table.getInt("moreSPOZ") * table.getInt("presetSPOZ"));
        assertEquals("kept", table.getString("account"));
        assertEquals(3, table.getInt("OpenCourse"));
        assertEquals(0, table.getJSONArray("TodayCourse").length());

        prefs.setSelectedPersonal(Arrays.asList("TAKA", "MeSODA"));
        manager.resetTableFile(app);
        table = readTable();
        assertEquals("[\"com.MemoryBillionaire.CN\",\"com.dalrito.mesoda\"]", table.getJSONArray("Table").toString());
        assertEquals("kept", table.getString("account"));
        assertEquals(0, table.getInt("moreSPOZ") + table.getInt("presetSPOZ"));

        // a path that cannot be read as a file (here a folder) is replaced by a new file
        tableFile().delete();
        tableFile().mkdir();
        manager.resetTableFile(app);
        table = readTable();
        assertEquals("", table.getString("account"));
        assertEquals(2, table.getJSONArray("Table").length());

        // so is a file whose text is not JSON
        Files.write(tableFile().toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        manager.resetTableFile(app);
        assertEquals(2, readTable().getJSONArray("Table").length());
    }
}
