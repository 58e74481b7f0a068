// GenAssets: writes the jar-root resources into src/main/resources: text.bin (from tools/text.txt,
// "id<TAB>text" per line), font.png (built-in 5x7 white glyphs in 5x10 cells), animb.mks/animb.mky (one
// record per referenced sequence id, each frame a box cut from an image), the 79 images of
// GameScreen2.resourceNames and the tile sheets morocco.png/bazaar.png (tile 0 ground, 1 wall).
// All art is PLACEHOLDER: flat-colour images and boxes. Run from the project root: java tools/GenAssets.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class GenAssets {
    static final String OUT = "src/main/resources/";
    // The image names, read from the array GameScreen2 loads them by.
    static String[] names() throws IOException {
        // Reads GameScreen2's source text and cuts the initializer between the first '{' after the
        // marker and the next '}', then drops quotes and whitespace and splits on commas; the
        // marker must appear in the file, or substring throws.
        String src = new String(Files.readAllBytes(Paths.get("src/main/java/GameScreen2.java")));
        String list = src.substring(src.indexOf("resourceNames = (new String[] {"));
        return list.substring(list.indexOf('{') + 1, list.indexOf('}')).replaceAll("[\"\\s]", "").split(",");
    }
    // Referenced sequence ids: "a-b/s" ranges; markers * m g L ignored; xN = N frames.
    static final String SEQS = "0, 22-260/34, 326, 354, 786, 798, 810*, 822-882/12, 894*, 906, 918, 930*, 942*, 964*, 986, 1008*, 1070, 1092, 1104, 1126, 1160*, 1182, 1204*, 1226*, 1248, 1270, 1292-1616/162*, 1650*, 1684-1936/126*, 2050, 2164-2362/66*, 2428-3152/362, 3486, 3864-4904/130, 4922-5048/18, 5118-5538/70, 5608-6070/66*, 6136-8216/130, 8234-8360/18, 8430-8850/70, 8920-9382/66*, 9448-11528/130, 11546-11672/18, 11792-12632/120, 12762-14712/130, 14730-14856/18, 14930-15374/74, 15448*, 15466-16376/130, 16506*, 16518*, 16530, 16756, 16768*, 16780*x2, 16850x2, 16920x2, 16942m, 16954*, 16966*, 16978m, 16990g, 17002g, 17014*x5, 17078-17102/12, 17114*, 17126*, 17138L, 17150L, 17172g, 17196, 17208, 17226, 17244gx2, 17266x2, 17288x2, 17310-17334/12*, 17346, 17436*, 17526, 17682, 17860-18250/130, 18428-18962/178, 19162, 19194*, 19216, 19268mx2, 19290mx2, 19312, 19324*, 19402, 19446, 19478, 19510-20194/342*, 20216*, 20238-20262/12, 20274*, 20286, 20424, 20482*, 20546-20606/30*, 20722, 20976, 21018x4, 21120*, 21132*, 21270, 21408, 21420, 21512, 21566*, 21594*, 21622, 21970g, 22332, 22356, 22822, 23240*, 23274-24362/136, 24492-25402/130, 25420-25546/18, 25616-26036/70, 26106-26232/18*, 26250-27160/130, 27290*, 27324-28364/130, 28382-28508/18, 28578-28998/70, 29068-29194/18*, 29212-30122/130, 30252*, 30264, 30276*, 30288*, 30306-31216/130*, 31346x2, 31524-31880/178*x2, 32042-32168/18*, 32186, 32316, 32446*, 32576*, 32706, 32836*, 32966*, 33096, 33226, 33258*, 33508-33544/12*, 33578*, 33612*, 33646m, 33710*, 33722*, 33734, 33746*, 33758, 33858*, 34224*, 34592*, 34834, 34920, 34950*, 35210, 35240, 35738, 35844, 35938*, 36032*, 36126, 36220, 36244, 36262";
    // Boxes placed by the screen code (id image w h dx dy); every other sequence is a 14x14 box centred on its point.
    static final String BOXES = "33646 41 120 60 -60 -30, 19290 42 120 36 -60 -18, 19268 44 120 36 -60 -18, 16990 0 6 8 -3 -4, 17002 0 6 8 -3 -4,"
        + " 16978 0 8 6 -4 -3, 16942 0 8 6 -4 -3, 16954 0 6 8 -3 -4, 16966 0 6 8 -3 -4, 17172 36 14 12 0 0, 17208 36 34 12 0 -12,"
        + " 17226 36 34 12 -34 -12, 17244 37 14 14 -7 -7, 17266 36 24 22 0 0, 17288 36 24 22 -24 0, 17078 37 10 4 -5 0, 17090 37 10 4 -5 0,"
        + " 17102 37 10 4 -5 0, 17114 37 10 4 -5 0, 17126 37 10 4 -5 0, 16920 36 40 10 -20 0, 17014 37 12 12 -6 -6, 17138 36 8 9 0 0,"
        + " 17150 34 24 24 -12 -12, 17196 5 6 6 -3 -3, 1248 9 6 6 -3 -3, 1092 10 6 6 -3 -3, 16756 34 6 3 -3 8, 16768 35 6 3 -3 8,"
        + " 16780 8 8 8 -4 -22, 16850 12 8 8 -4 -22, 30264 63 12 4 -6 5, 33710 73 4 4 -2 -2, 33722 73 4 4 -2 -2, 33734 9 4 4 -2 -2, 33746 10 4 4 -2 -2";
    // Frames drawn directly by the code (frame image w h).
    static final int[][] DIRECT = {{19, 6, 34, 34}, {300, 36, 8, 8}, {619, 37, 3, 5}, {620, 6, 48, 48}, {621, 7, 48, 48}, {622, 78, 40, 30},
        {623, 77, 40, 30}, {624, 44, 40, 20}, {625, 44, 20, 16}, {626, 44, 20, 16}, {627, 76, 40, 30}, {628, 78, 40, 30}, {629, 77, 40, 30}, {630, 76, 40, 30}};

    /**
     * mks holds five shorts per frame, 631 frames in all: image at offset 0, width at 3, height at
     * 4, with offsets 1 and 2 left zero. mky is indexed by half a sequence id, so an id is a byte
     * offset into animb.mky, and 18174 shorts cover ids up to 36348.
     */
    static short[] mks = new short[3155], mky = new short[18174];
    /**
     * Sizes of the 79 images; main starts them at 16 and setFrame only raises them, so each image
     * is at least as large as every box cut from it.
     */
    static int[] imgW = new int[79], imgH = new int[79];
    /**
     * Keyed by "image,w,h", so sequences that use the same box share one frame index.
     */
    static Map<String, Integer> frameOf = new HashMap<>();
    static int nextFrame = 0;

    public static void main(String[] a) throws Exception {
        Files.createDirectories(Paths.get(OUT));
        Arrays.fill(imgW, 16);
        Arrays.fill(imgH, 16);
        writeText();
        writeFont();
        // The direct frames are set first so their sizes reach imgW/imgH, and frame() steps round
        // indices 19 and 300 and stops before 619.
        for (int[] d : DIRECT) setFrame(d[0], d[1], d[2], d[3]);
        writeAnim();
        String[] names = names();
        // Images are drawn only now, after writeAnim has grown their sizes. The hue advances by
        // 0.618 per image, so image 2 gets hue 0.236 and neighbouring images differ in colour.
        for (int i = 0; i < 79; i++) {
            if (i == 33) continue; // font.png is written by writeFont
            float hue = (i * 0.618f) % 1f;
            flat(names[i], imgW[i], imgH[i], Color.HSBtoRGB(hue, 0.6f, 0.65f));
        }
        sheet("morocco", 0x9C8458, 0.08f);
        sheet("bazaar", 0x8C7A5C, 0.58f);
        System.out.println("done, frames used: " + nextFrame);
    }

    static void writeText() throws IOException {
        // 258 slots, each empty until a line sets it; lines without a tab or starting with one are
        // skipped, and an id outside 0..257 throws.
        String[] t = new String[258];
        Arrays.fill(t, "");
        for (String line : Files.readAllLines(Paths.get("tools/text.txt"))) {
            int tab = line.indexOf('\t');
            if (tab > 0) t[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        // Layout: two zero bytes, the string count, the body size, then an offset and a length per
        // string, then the joined body; "AB" and "C" would give entries (0,2) and (2,1).
        out.write(0); out.write(0);
        le(out, t.length);
        byte[][] b = new byte[t.length][];
        // Characters outside ASCII become '?' under this encoding, so each length equals its byte
        // count.
        for (int i = 0; i < t.length; i++) { b[i] = t[i].getBytes("US-ASCII"); body.write(b[i]); }
        le(out, body.size());
        int off = 0;
        for (byte[] s : b) { le(out, off); le(out, s.length); off += s.length; }
        body.writeTo(out);
        Files.write(Paths.get(OUT + "text.bin"), out.toByteArray());
    }

    /**
     * Writes the low 16 bits, low byte first: 300 becomes 0x2C, 0x01. Higher bits are dropped, so
     * counts, sizes and offsets must stay below 65536.
     */
    static void le(OutputStream o, int v) throws IOException { o.write(v & 255); o.write((v >> 8) & 255); }

    // Classic 5x7 glyphs, 5 column bytes each (bit 0 = top row), for ' '..'`' then '{'..'~'.
    static final String GLYPHS = "0000000000 00005F0000 0007000700 147F147F14 242A7F2A12 2313086462 3649562050 0000070000"
        + " 001C224100 0041221C00 2A1C7F1C2A 08083E0808 0050300000 0808080808 0060600000 2010080402 3E5149453E 00427F4000"
        + " 4261514946 2141454B31 1814127F10 2745454539 3C4A494930 0171090503 3649494936 064949291E 0036360000 0056360000"
        + " 0814224100 1414141414 0041221408 0201510906 324979413E 7E1111117E 7F49494936 3E41414122 7F4141221C 7F49494941"
        + " 7F09090901 3E4149497A 7F0808087F 00417F4100 2040413F01 7F08142241 7F40404040 7F020C027F 7F0408107F 3E4141413E"
        + " 7F09090906 3E4151215E 7F09192946 4649494931 01017F0101 3F4040403F 1F2040201F 3F4038403F 6314081463 0708700807"
        + " 6151494543 007F414100 0204081020 0041417F00 0402010204 4040404040 0001020400 0008364100 00007F0000 0041360800 0804081008";

    // Cell c - 31 of a 92-column grid of 5x10 cells, white on transparent; lower case folds to upper case in BitmapFont.
    static void writeFont() throws IOException {
        // 92 cells of 5 px make 460 px across, and two rows of 10 px make 20 down.
        BufferedImage img = new BufferedImage(460, 20, BufferedImage.TYPE_INT_ARGB);
        String[] g = GLYPHS.split(" ");
        for (int i = 0; i < g.length; i++) {
            // The first 65 glyphs map to characters from 32 and the rest to characters from 123;
            // cell 0 stays blank. Space lands in cell 1 at x 5, y 0, and '{' in cell 92, which
            // wraps to x 0, y 10.
            int c = i < 65 ? 32 + i : 123 + i - 65, cell = c - 31, cx = (cell % 92) * 5, cy = (cell / 92) * 10;
            for (int x = 0; x < 5; x++) {
                // Each glyph token holds five hex pairs, one per column; bit y lights row y + 1,
                // so lit pixels fall in rows 1 to 8 of the 10-row cell.
                int col = Integer.parseInt(g[i].substring(x * 2, x * 2 + 2), 16);
                for (int y = 0; y < 8; y++) if ((col >> y & 1) != 0) img.setRGB(cx + x, cy + 1 + y, 0xffffffff);
            }
        }
        ImageIO.write(img, "png", new File(OUT + "font.png"));
    }

    // Returns the frame index showing region (0,0,w,h) of image img, allocating one if needed.
    static int frame(int img, int w, int h) {
        String key = img + "," + w + "," + h;
        Integer f = frameOf.get(key);
        if (f != null) return f;
        while (nextFrame == 19 || nextFrame == 300) nextFrame++;
        if (nextFrame >= 619) throw new RuntimeException("out of frames");
        setFrame(nextFrame, img, w, h);
        frameOf.put(key, nextFrame);
        return nextFrame++;
    }

    static void setFrame(int f, int img, int w, int h) {
        mks[f * 5] = (short) img; mks[f * 5 + 3] = (short) w; mks[f * 5 + 4] = (short) h;
        imgW[img] = Math.max(imgW[img], w);
        imgH[img] = Math.max(imgH[img], h);
    }

    static void writeAnim() throws IOException {
        Map<Integer, int[]> box = new HashMap<>();
        // Each BOXES entry is the id followed by five numbers: image, width, height and the box's
        // x and y offsets.
        for (String s : BOXES.split(",")) {
            String[] p = s.trim().split(" ");
            int[] v = new int[5];
            for (int i = 0; i < 5; i++) v[i] = Integer.parseInt(p[i + 1]);
            box.put(Integer.parseInt(p[0]), v);
        }
        TreeMap<Integer, int[]> seqs = new TreeMap<>(); // id -> {frames, image}
        // Group 1 is the first id, groups 2 and 3 an optional last id and step, and group 4 an
        // optional frame count; marker letters match and are dropped. "22-260/34" gives the eight
        // ids 22, 56, ..., 260, and "16780*x2" gives 16780 with two frames.
        Matcher m = Pattern.compile("(\\d+)(?:-(\\d+)/(\\d+))?[*mgL]*(?:x(\\d+))?").matcher(SEQS);
        int token = 0;
        while (m.find()) {
            int from = Integer.parseInt(m.group(1)), to = m.group(2) == null ? from : Integer.parseInt(m.group(2));
            int step = m.group(3) == null ? 1 : Integer.parseInt(m.group(3)), n = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
            // Images cycle through 1..77 by token, with 33 swapped out: token 32 would give 33 and
            // gets 78 instead.
            int img = 1 + token++ % 77; // one colour per token, images 1..77 except 33 (the font)
            if (img == 33) img = 78;
            for (int id = from; id <= to; id += step) seqs.put(id, new int[] {n, img});
        }
        for (int id : seqs.keySet()) {
            int n = seqs.get(id)[0];
            int[] b = box.getOrDefault(id, new int[] {seqs.get(id)[1], 14, 14, -7, -7});
            Integer next = seqs.higherKey(id);
            // Subtraction binds before the shift, so room is (next - id) / 2 shorts, with 36348 as
            // the bound after the last id. For example, id 22 before 56 has 17 shorts, and a
            // one-frame record needs 1 + 5 = 6.
            int room = (next == null ? 36348 : next) - id >> 1, p = id >> 1;
            if (1 + 5 * n > room) throw new RuntimeException("record " + id + " overlaps " + next);
            // Record: the frame count, then for each frame the values 100 and 1, the frame index
            // and the box's x and y offsets.
            mky[p++] = (short) n;
            for (int f = 0; f < n; f++) {
                // Each further frame moves to the next image, skipping 33, so the frames of one
                // sequence come from different images and get their own frame indices.
                int img = (b[0] + f) % 79;
                if (img == 33) img = 34;
                mky[p++] = 100; mky[p++] = 1;
                mky[p++] = (short) frame(img, b[1], b[2]); mky[p++] = (short) b[3]; mky[p++] = (short) b[4];
            }
        }
        // Frames never assigned get a 16 by 16 box of image 0, so no slot is written with zero
        // size; DIRECT's slots already have a width and are kept.
        for (int f = nextFrame; f < 631; f++) if (mks[f * 5 + 3] == 0) setFrame(f, 0, 16, 16);
        System.out.println("sequences: " + seqs.size());
        writeShorts("animb.mks", mks);
        writeShorts("animb.mky", mky);
    }

    static void writeShorts(String name, short[] v) throws IOException {
        // DataOutputStream writes each short high byte first, unlike the low-byte-first values in
        // text.bin.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + name))) { for (short s : v) o.writeShort(s); }
    }

    static void flat(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "png", new File(OUT + name + ".png"));
    }

    // 128 tiles of 16 px, 8 per row: tile 0 ground, tile 1 wall, the rest one shade each.
    static void sheet(String name, int ground, float hue) throws IOException {
        // 8 columns and 16 rows of 16 px tiles make 128 tiles in 128 by 256 px.
        BufferedImage img = new BufferedImage(128, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int t = 0; t < 128; t++) {
            // Tiles past the wall turn the hue by 0.07 each and cycle brightness from 0.35 to 0.75
            // over every five tiles.
            int rgb = t == 0 ? ground : t == 1 ? 0x383838 : Color.HSBtoRGB((hue + t * 0.07f) % 1f, 0.35f, 0.35f + (t % 5) * 0.1f);
            g.setColor(new Color(rgb));
            g.fillRect((t % 8) * 16, (t / 8) * 16, 16, 16);
        }
        ImageIO.write(img, "png", new File(OUT + name + ".png"));
    }
}
