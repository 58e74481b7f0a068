// Generates the nine level maps src/main/resources/{mission01..06,driving04,driving08,mainmenu}.lvl
// in the layout GameScreen2.loadLevel reads (tiles, collision, paths, entities, triggers, stage rows).
// Run from the project root: java tools/GenLevels.java
import java.io.*;
import java.util.*;

public class GenLevels {
    // Spec per level: "name W H" then ';'-separated commands (coordinates in tiles unless noted):
    //  B x y w h  wall block          S x y w h  shadow (collision 4)
    //  E kind link tx ty mask         entity at the tile centre (corner for snapping kinds)
    //  e kind link px py mask         entity in pixels
    //  P tx ty tx ty ...              path group (1-based link), tile centres
    //  T x y w h | T -                next trigger id (rectangle in tiles | unreachable dummy)
    //  R ptx pty qtx qty | r px py qx qy   next stage row: player/partner start (camera = whole map)
    static final String[] SPECS = {
        "mission01 30 30;B 10 20 2 2;B 20 22 2 2;B 26 24 2 2;B 12 3 2 2;S 7 12 9 3"
        + ";E 1 0 4 26 63;E 2 0 6 26 63;E 4 0 15 13 2;P 14 8 20 8 20 10 14 10;E 3 1 14 8 8;E 28 0 15 4 16;E 27 0 7 8 32"
        + ";T 3 24 6 4;T 3 15 4 3;T 7 12 2 3;T 22 14 4 4;T 18 14 2 4;T 22 9 4 2;T 22 3 4 3;T 17 3 2 4;T 10 7 2 3"
        + ";R 4 26 6 26;R 5 13 4 13;R 16 15 15 16;R 23 12 24 12;R 23 6 24 6;R 15 6 16 6",
        "mission02 30 30;B 16 10 2 2;B 6 12 2 2;B 25 20 2 2"
        + ";E 1 0 4 4 31;E 2 0 6 4 31;E 28 0 21 14 2;E 4 0 26 16 2;P 10 14 16 14 16 18 10 18;E 3 1 10 14 4;E 26 0 12 26 8;E 27 0 24 26 16"
        + ";P 13 8 13 2;E 3 2 13 8 1;P 9 10 14 10;E 29 3 9 10 1;E 18 0 5 8 1;E 43 0 9 7 1;E 8 0 19 9 1;E 10 12 17 9 1"
        + ";E 9 0 11 13 1;E 34 0 14 6 1;P 24 12 27 12;E 25 4 24 12 1;E 38 0 26 8 1"
        + ";T 3 2 6 5;T 12 3 2 4;T 20 3 4 4;T 12 20 2 5;T 3 22 4 4"
        + ";R 4 4 6 4;R 21 8 22 8;R 20 16 21 17;R 8 23 8 24;R 13 27 14 27",
        "mission03 30 30;B 8 20 2 2;B 8 8 2 2;S 22 8 1 12"
        + ";E 1 0 4 26 31;E 2 0 6 26 31;E 4 0 10 5 4;P 20 9 27 9 27 18 20 18;E 3 1 20 9 24;E 4 0 20 24 16"
        + ";T 14 3 4 3;T 3 14 4 4;T 3 24 6 4;T 10 11 2 4;T 14 12 4 4;T -;T 24 3 4 4;T 24 22 4 4;T 24 14 4 2"
        + ";R 4 26 6 26;R 5 13 6 13;R 15 11 16 11;R 18 4 18 5;R 25 7 26 7",
        "mission04 30 30"
        + ";E 1 0 4 26 63;E 2 0 6 26 63;E 32 0 12 27 63;E 47 0 11 18 1;E 59 0 12 13 1;E 11 0 6 8 4;E 11 0 14 8 4;E 11 0 22 8 4;E 11 0 6 14 4;E 4 0 14 11 4"
        + ";E 11 0 20 24 16;E 11 0 26 24 16;E 11 0 20 14 16;E 11 0 26 14 16;E 4 0 22 18 16"
        + ";T 3 24 6 4;T 10 24 2 4;T 14 24 4 4;T 24 16 4 4;T 12 18 4 4;T 3 16 4 4"
        + ";R 4 26 6 26;R 18 25 18 26;R 25 15 26 15;R 10 9 10 10;R 16 19 16 20;R 23 18 24 18",
        "mission05 30 30;B 9 24 2 2;B 26 12 2 2"
        + ";E 1 0 4 26 63;E 2 0 6 26 63;E 27 0 14 6 16;E 4 0 10 20 3;P 20 16 20 26;E 3 1 20 16 12;E 4 0 20 9 48"
        + ";T 3 14 4 4;T 14 12 4 4;T 24 22 4 4;T 24 3 4 4;T 3 3 4 4"
        + ";R 4 26 6 26;R 5 13 6 13;R 18 13 18 14;R 25 21 26 21;R 25 7 26 7;R 14 8 15 8",
        "mission06 30 30;B 14 26 2 2;B 4 6 2 2"
        + ";E 1 0 4 26 63;E 2 0 6 26 63;E 46 0 9 11 2;E 46 0 12 13 2;E 46 0 9 15 2;E 46 0 20 7 8;E 46 0 24 5 8;E 46 0 27 8 8"
        + ";E 27 0 10 20 32;E 4 0 16 20 4;E 4 0 14 4 16"
        + ";T 3 14 4 4;T 22 12 4 4;T 22 22 4 4"
        + ";R 4 26 6 26;R 5 13 6 13;R 10 13 11 13;R 23 11 24 11;R 24 9 25 9;R 23 21 24 21",
        "driving04 56 24;B 10 2 4 2;B 26 2 4 2;B 38 19 4 2"
        + ";e 1 0 34 200 1;e 39 0 40 232 1;E 4 0 20 6 1;E 4 0 32 20 1;E 4 0 44 7 1"
        + ";T -;T 50 1 4 22;r 34 200 40 232",
        "driving08 56 24;B 8 19 4 2;B 22 2 4 2;B 34 19 4 2"
        + ";e 1 0 34 200 1;e 39 0 40 232 1;E 4 0 16 5 1;E 4 0 28 19 1;E 4 0 40 5 1;E 4 0 46 19 1"
        + ";T -;T 50 1 4 22;r 34 200 40 232",
        "mainmenu 30 30;B 4 4 3 3;B 12 6 2 4;B 20 3 5 2;B 6 14 4 2;B 17 13 3 3;B 24 18 2 5;B 5 22 5 2;B 14 23 3 3",
    };
    // Kinds that addSprite snaps to a multiple of 16 px: give them the tile corner.
    static final Set<Integer> SNAP = new HashSet<>(Arrays.asList(7, 8, 9, 58, 11, 27, 16, 26, 42, 43, 44, 66, 17, 47, 48, 6));

    public static void main(String[] a) throws IOException {
        for (String spec : SPECS) write(spec);
    }

    static void write(String spec) throws IOException {
        String[] cmds = spec.split(";");
        String[] head = cmds[0].split(" ");
        int w = Integer.parseInt(head[1]), h = Integer.parseInt(head[2]);
        byte[] col = new byte[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            col[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
        List<int[]> paths = new ArrayList<>(), ents = new ArrayList<>(), trigs = new ArrayList<>(), rows = new ArrayList<>();
        for (int i = 1; i < cmds.length; i++) {
            String[] t = cmds[i].trim().split(" ");
            if (t[0].equals("T") && t[1].equals("-")) { trigs.add(new int[] {0, 0, 0, 0}); continue; }
            int[] v = new int[t.length - 1];
            for (int k = 0; k < v.length; k++) v[k] = Integer.parseInt(t[k + 1]);
            switch (t[0]) {
                case "B": case "S":
                    for (int y = v[1]; y < v[1] + v[3]; y++) for (int x = v[0]; x < v[0] + v[2]; x++)
                        col[y * w + x] = (byte) (t[0].equals("B") ? 2 : 4);
                    break;
                case "E": case "e": {
                    boolean tiles = t[0].equals("E");
                    int off = SNAP.contains(v[0]) ? 0 : 8;
                    int px = tiles ? v[2] * 16 + off : v[2], py = tiles ? v[3] * 16 + off : v[3];
                    if (col[(py / 16) * w + px / 16] == 2) throw new IllegalStateException(spec + ": entity on wall " + cmds[i]);
                    ents.add(new int[] {v[0], v[1], px, py, v[4]});
                    break;
                }
                case "P": {
                    int[] p = new int[v.length / 2 * 3];
                    for (int k = 0; k < v.length / 2; k++) { p[k * 3] = v[k * 2] * 16 + 8; p[k * 3 + 1] = v[k * 2 + 1] * 16 + 8; }
                    paths.add(p);
                    break;
                }
                case "T": // stored as pixel x1, y1, x2, y2 (inclusive)
                    trigs.add(new int[] {v[0] * 16, v[1] * 16, (v[0] + v[2]) * 16 - 1, (v[1] + v[3]) * 16 - 1});
                    break;
                case "R": case "r": {
                    int m = t[0].equals("R") ? 16 : 1, o = t[0].equals("R") ? 8 : 0;
                    rows.add(new int[] {0, 0, w * 16, h * 16, v[0] * m + o, v[1] * m + o, v[2] * m + o, v[3] * m + o});
                    break;
                }
                default: throw new IllegalArgumentException(cmds[i]);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(0); bo.write(0); bo.write(0);
        u16(bo, w); u16(bo, h);
        for (byte c : col) bo.write(c == 2 ? 1 : 0);
        bo.write(col);
        bo.write(paths.size());
        for (int[] p : paths) { bo.write(p.length / 3); for (int x : p) u16(bo, x); }
        bo.write(ents.size());
        for (int[] e : ents) { bo.write(e[0]); bo.write(e[1]); u16(bo, e[2]); u16(bo, e[3]); bo.write(e[4]); }
        bo.write(trigs.size());
        for (int[] r : trigs) { u16(bo, r[1]); u16(bo, r[0]); u16(bo, r[3]); u16(bo, r[2]); }
        bo.write(rows.size());
        for (int[] r : rows) { u16(bo, r[1]); u16(bo, r[0]); u16(bo, r[3]); u16(bo, r[2]); for (int k = 4; k < 8; k++) u16(bo, r[k]); }
        try (FileOutputStream f = new FileOutputStream("src/main/resources/" + head[0] + ".lvl")) { bo.writeTo(f); }
        System.out.println(head[0] + ".lvl " + bo.size() + " bytes");
    }

    static void u16(OutputStream o, int v) throws IOException { o.write(v & 255); o.write((v >> 8) & 255); }
}
