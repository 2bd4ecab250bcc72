package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Unit of a battle monster. Its record is the one Role.save writes: int kind, one int per
 * attribute (GameDataTables.attributeNames.length), int reserve; save writes the 18 stats a battle record
 * carries for a monster (BattleScene.readIntArrayA).
 */
public final class ExtraHorseItem extends Unit {
    public int kind;
    public int reserve;

    public ExtraHorseItem(int code, String name) {
        this.id = code;
        this.name = name;
        this.attributes = new int[GameDataTables.attributeNames.length];
    }

    public ExtraHorseItem(int code, String name, DataInputStream in) throws IOException {
        this(code, name);
        this.kind = in.readInt();
        for (int i = 0; i < this.attributes.length; i++) {
            this.attributes[i] = in.readInt();
        }
        this.reserve = in.readInt();
    }

    public final Unit copy() {
        ExtraHorseItem copy = new ExtraHorseItem(this.id, this.name);
        copy.kind = this.kind;
        copy.reserve = this.reserve;
        System.arraycopy(this.attributes, 0, copy.attributes, 0, this.attributes.length);
        if (this.modifiers != null) {
            copy.modifiers = new int[this.modifiers.length][];
            for (int i = 0; i < this.modifiers.length; i++) {
                copy.modifiers[i] = new int[] {this.modifiers[i][0], this.modifiers[i][1], this.modifiers[i][2]};
            }
        }
        return copy;
    }

    public final void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < GameDataTables.attributeNames.length - 1; i++) {
            out.writeInt(this.attributes[i]);
        }
    }
}
