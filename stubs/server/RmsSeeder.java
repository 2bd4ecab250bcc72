// Seeder for the stand-in game server (not part of the game): points the client at the stand-in by
// writing P_wap and S_connectLogon (0 = direct HTTP) into the RMS store THOL of MicroEmulator's
// file record store (--rms file), before the MIDlet starts. The store's other lines are kept.
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Config;
import org.microemu.app.util.FileRecordStoreManager;

public final class RmsSeeder {
    private RmsSeeder() {
    }

    /** Writes "P_wap=address" and "S_connectLogon=0" into record 1 of THOL (a key=value text record). */
    public static void seed(String address) throws Exception {
        seed(address, "");
    }

    /** As seed(address), with more key=value lines (each ending in a newline), e.g. a stored account. */
    public static void seed(String address, String lines) throws Exception {
        FileRecordStoreManager manager = new FileRecordStoreManager() {
            // The emulator's folder for a MIDlet started by class name: the launcher's suite name
            // is null when no jad/jar is opened (Config.getConfigPath() honours --id).
            protected File getSuiteFolder() {
                return new File(Config.getConfigPath(), "suite-" + null);
            }
        };
        RecordStore store = manager.openRecordStore("THOL", true);
        StringBuilder text = new StringBuilder();
        if (store.getNumRecords() > 0) {
            for (String line : new String(store.getRecord(1), StandardCharsets.UTF_8).replace("\0", "").split("\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("P_wap=") && !line.startsWith("S_connectLogon=")
                        && !line.startsWith("P_proxy=")) {
                    text.append(line).append('\n');
                }
            }
        }
        text.append(lines).append("P_wap=").append(address).append("\nS_connectLogon=0\n");
        byte[] record = text.toString().getBytes(StandardCharsets.UTF_8);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
        } else {
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }
}
