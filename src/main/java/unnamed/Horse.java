package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A mount or pet. Record after its id: UTF name, int type (0 = mount), age (model), gender,
 * grade, gradeExp, maxGradeExp, experience, affinity, coat, lineage, hunger, intimacy, wins,
 * speed, timeLimit, isNew (1 = true), bound (1 = true), UTF quality, UTF species, int n and
 * n attribute ints, int mount card id (0 = none) [Card record, int timeLimit], then three
 * equipment slots, each int equipment id (0 = none) [Equipment record, int timeLimit].
 */
public final class Horse {
    public int horseId;
    public String name;
    public int type;
    public int age;
    public int gender;
    public int grade;
    public int gradeExp;
    public int maxGradeExp;
    public int experience;
    public int affinity;
    public int coat;
    public int lineage;
    public int hunger;
    public int intimacy;
    public int wins;
    public int speed;
    public int timeLimit;
    public boolean isNew;
    public boolean bound;
    public String quality = "";
    public String species = "";
    public int[] attributes = new int[0];
    public Card mount;
    public Equipment[] equipment = new Equipment[3];
    public int x;
    public int y;

    /** A placeholder that holds only its id and name. */
    public Horse(int id, String name) {
        this.horseId = id;
        this.name = name;
    }

    /** The record with its id first. */
    public Horse(DataInputStream in) throws IOException {
        this(in.readInt(), in);
    }

    public Horse(int id, DataInputStream in) throws IOException {
        this(id, in.readUTF());
        this.type = in.readInt();
        this.age = in.readInt();
        this.gender = in.readInt();
        this.grade = in.readInt();
        this.gradeExp = in.readInt();
        this.maxGradeExp = in.readInt();
        this.experience = in.readInt();
        this.affinity = in.readInt();
        this.coat = in.readInt();
        this.lineage = in.readInt();
        this.hunger = in.readInt();
        this.intimacy = in.readInt();
        this.wins = in.readInt();
        this.speed = in.readInt();
        this.timeLimit = in.readInt();
        this.isNew = in.readInt() == 1;
        this.bound = in.readInt() == 1;
        this.quality = in.readUTF();
        this.species = in.readUTF();
        this.attributes = new int[in.readInt()];
        for (int i = 0; i < this.attributes.length; i++) {
            this.attributes[i] = in.readInt();
        }
        int itemId;
        if ((itemId = in.readInt()) != 0) {
            this.mount = new Card(itemId, in);
            this.mount.timeLimit = in.readInt();
        }
        for (int i = 0; i < this.equipment.length; i++) {
            if ((itemId = in.readInt()) != 0) {
                this.equipment[i] = new Equipment(itemId, in);
                this.equipment[i].timeLimit = in.readInt();
            }
        }
    }

    /**
     * The text view of this horse at (x, y), w by h: name, grade, species, quality and the
     * attributes, one per line.
     */
    public final RichTextView buildInfoPanel(int x, int y, int w, int h) {
        StringBuffer text = new StringBuffer(this.name == null ? "" : this.name);
        text.append("\n\u54c1\u9636:").append(this.grade).append(this.timeLimit != 0 ? "(\u9650\u65f6)" : "");
        if (!"".equals(this.species)) {
            text.append('\n').append(this.species);
        }
        if (!"".equals(this.quality)) {
            text.append('\n').append(this.quality);
        }
        for (int i = 0; i < this.attributes.length; i++) {
            text.append('\n').append(this.attributes[i]);
        }
        RichTextView view = new RichTextView(text.toString(), MainMIDlet.font, w, h);
        view.setOrigin(x, y);
        view.setColor(0xFFF3D6);
        return view;
    }
}
