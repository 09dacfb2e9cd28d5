import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's two data files, /res.png (its own format, not a picture) and /resimg.png (its
 * images), into the folder named by the first argument. The build runs it on every build:
 * java -Dfile.encoding=UTF-8 src/build/ResourceBuilder.java target/classes
 *
 * Everything the game reads from them is written out here in plain source: the texts, the 20
 * opponents, the sounds, the image list and the 50 sprite sets with their layer anchors. Layouts
 * are offsets from the screen centre. The pictures are blank placeholders: each image is one plain
 * colour, cut into boxes of the sizes the sprites ask for.
 */
public class ResourceBuilder {

    // ---------------------------------------------------------------- texts (index: lines)

    static final String[] TEXTS = {
        /* 0 unused */ "-",
        /* 1 unused */ "-",
        /* 2 about */ "网球\n版本 1.0\n方向键移动\n7 击球 8 高球\n祝你玩得开心",
        /* 3 help */ "#移动\n方向键或\n1 2 3 5 键\n#发球\n7 或 8 蓄力\n再按一次发出\n#击球\n7 平击\n8 挑高球\n4 6 斜向瞄准\n#菜单\n左软键 暂停\n右软键 比分",
        /* 4 splash, loading */ "按任意键跳过 %0\n-\n-\n-\n-\n-\n载入中…",
        /* 5 unused */ "-",
        /* 6 unused */ "-",
        /* 7 unused */ "-",
        /* 8 titles */ "场地\n局数\n帮助\n赛季成绩\n比赛统计\n属性点数\n第\n赛季\n生涯结束\n选项\n世界排名\n服装颜色\n剩余点数",
        /* 9 statistics */ "一发成功率\n一发得分率\n失误\nACE球\n%\n",
        /* 10 tournaments */ "硬地公开赛\n红土大师赛\n草地锦标赛\n室内公开赛\n年终总决赛",
        /* 11 results */ "首轮出局\n半决赛出局\n亚军\n冠军",
        /* 12 stats */ "力量\n正手\n反手\n速度",
        /* 13 career hints */ "开始新的职业生涯\n继续已保存的生涯",
        /* 14 banners */ "第一轮\n半决赛\n决赛\n平分\n发球方占先\n接球方占先\n出界\n-\n下网\n一发失误\n双误\n-\n盘点\n赛点\n破发点\n获胜\n发球未落地",
        /* 15 endings */ "生涯结束，再接再厉\n你登上了世界第一",
        /* 16 options */ "自动跑位\n落点标记\n声音\n开\n关",
    };

    // ---------------------------------------------------------------- opponents: name, power,
    // forehand, backhand, speed, reaction (0-10); the first five are the strongest

    static final Object[][] OPPONENTS = {
        {"雷震", 9, 9, 8, 9, 9}, {"龙飞", 9, 8, 9, 8, 9}, {"石磊", 8, 9, 9, 9, 8},
        {"高远", 9, 8, 8, 9, 8}, {"林风", 8, 8, 9, 8, 9}, {"马超", 7, 7, 7, 8, 7},
        {"赵明", 7, 8, 6, 7, 7}, {"孙浩", 6, 7, 7, 7, 6}, {"周杰", 7, 6, 7, 6, 7},
        {"吴刚", 6, 6, 6, 7, 6}, {"郑伟", 6, 7, 5, 6, 6}, {"王强", 5, 6, 6, 6, 5},
        {"冯涛", 6, 5, 5, 6, 6}, {"陈亮", 5, 5, 6, 5, 5}, {"褚威", 5, 6, 5, 5, 4},
        {"卫东", 4, 5, 5, 5, 5}, {"蒋平", 5, 4, 4, 5, 4}, {"沈阳", 4, 5, 4, 4, 5},
        {"韩冰", 4, 4, 5, 4, 4}, {"杨帆", 4, 4, 4, 5, 4},
    };

    // ---------------------------------------------------------------- sounds: a silent
    // one-pattern ringing tone, for the intro, the music and the hit

    static final byte[] SILENT_TONE = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x05, 0x1C, 0x41, 0x00, 0x00};

    // ---------------------------------------------------------------- images: slot -> colour,
    // then the tone colours a slot is recoloured from (GameCanvas.applyImageRefs)

    static final int[][] IMAGES = {
        /* 0 splash logo */ {0xF0C040},
        /* 1 intro */ {0x3060C0},
        /* 2 small digits, arrows */ {0xFFFFFF},
        /* 3 opponent (red tones) */ {0xFF0000, 0xB80000, 0x880000},
        /* 4 player (blue tones) */ {0x6F84FF, 0x5164D6, 0x3F4FB3, 0x2D3B96},
        /* 5 big digits */ {0xFFE060},
        /* 6 side panel, about picture */ {0x2A2A70},
        /* 7 court, green (colorMap) */ {0x1C8235, 0x218B3D, 0x1C963F, 0x24A24C, 0x34AE54, 0xA6C5AF, 0xAFC3BF, 0x044614, 0x045A14},
        /* 8 main menu rows */ {0x4060A0},
        /* 9 menu cursor */ {0xFFFFFF},
        /* 10 career menu rows */ {0x408070},
        /* 11 panel */ {0x203050},
        /* 12 exit picture */ {0x60A0E0},
        /* 13 drifting title */ {0xC0C0FF},
        /* 14 career hub */ {0x806020},
        /* 15 season results */ {0x608020},
        /* 16 court type row (greyed when inactive) */ {0x40A040},
        /* 17 games row */ {0xA04040},
        /* 18 match panels */ {0x102040},
        /* 19 court lines */ {0xFFFFFF},
        /* 20 carpet */ {0x304080},
        /* 21 court surround (greenTones) */ {0x044614, 0x044A14, 0x045214, 0x045A14},
        /* 22 ball */ {0xFFFF40},
        /* 23 shadow */ {0x202020},
        /* 24 gauge, markers, highlights */ {0xFF8000},
        /* 25 menu highlight */ {0xE0A020},
        /* 26 runner-up medal */ {0xC0C0C0},
        /* 27 champion medal */ {0xFFD700},
        /* 28 options rows */ {0x305080},
    };

    // ---------------------------------------------------------------- sprite sets

    static final int W = 176, H = 220; // MicroEmulator's default device, full screen
    static final int SETS = 50;

    final List<int[]> sprites = new ArrayList<>(); // {image, w, h}
    final List<int[]> frames = new ArrayList<>();
    final Map<Integer, short[]> setImages = new LinkedHashMap<>();
    final Map<Integer, int[]> setEntries = new LinkedHashMap<>();
    final int[][] imageSize = new int[IMAGES.length][2];

    ResourceBuilder() {
        sprites.add(new int[] {0, 0, 0}); // sprite 0: the invisible anchor
        buildSets();
    }

    int sprite(int image, int w, int h) {
        for (int i = 1; i < sprites.size(); i++) {
            int[] s = sprites.get(i);
            if (s[0] == image && s[1] == w && s[2] == h) {
                return i;
            }
        }
        sprites.add(new int[] {image, w, h});
        imageSize[image][0] = Math.max(imageSize[image][0], w);
        imageSize[image][1] = Math.max(imageSize[image][1], h);
        return sprites.size() - 1;
    }

    /** A box of one image's colour, centred at (dx, dy). */
    static int layer(int sprite, int dx, int dy) {
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    int box(int image, int w, int h, int dx, int dy) {
        return layer(sprite(image, w, h), dx, dy);
    }

    /** An anchor: draws nothing, its bounds are the point (dx, dy). */
    static int anchor(int dx, int dy) {
        return layer(0, dx, dy);
    }

    int frame(List<Integer> layers) {
        int[] f = new int[layers.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = layers.get(i);
        }
        frames.add(f);
        return 0x80000000 | (frames.size() - 1);
    }

    int frame(int... layers) {
        frames.add(layers);
        return 0x80000000 | (frames.size() - 1);
    }

    void set(int index, int[] images, int... entries) {
        short[] s = new short[images.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) images[i];
        }
        setImages.put(index, s);
        setEntries.put(index, entries);
    }

    static int[] images(int... images) {
        return images;
    }

    static final int[][] SEGMENTS = {
        // a, b, c, d, e, f, g lit for 0-9
        {1, 1, 1, 1, 1, 1, 0}, {0, 1, 1, 0, 0, 0, 0}, {1, 1, 0, 1, 1, 0, 1}, {1, 1, 1, 1, 0, 0, 1},
        {0, 1, 1, 0, 0, 1, 1}, {1, 0, 1, 1, 0, 1, 1}, {1, 0, 1, 1, 1, 1, 1}, {1, 1, 1, 0, 0, 0, 0},
        {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 0, 1, 1},
    };

    /** Seven-segment layers for digit d, w wide and h high with strokes t thick, centred at (x, y). */
    void digit(List<Integer> out, int image, int d, int w, int h, int t, int x, int y) {
        int left = -(w / 2), top = -(h / 2), right = left + w - t, bottom = top + h - t, tall = h / 2 + 1;
        // each stroke as its corner and size: a, b, c, d, e, f, g
        int[][] strokes = {{left, top, w, t}, {right, top, t, tall}, {right, 0, t, tall}, {left, bottom, w, t},
            {left, 0, t, tall}, {left, top, t, tall}, {left, -(t / 2), w, t}};
        for (int s = 0; s < 7; s++) {
            if (SEGMENTS[d][s] != 0) {
                int[] k = strokes[s];
                out.add(box(image, k[2], k[3], x + k[0] + (k[2] >> 1), y + k[1] + (k[3] >> 1)));
            }
        }
    }

    int digitFrame(int image, int d, int w, int h, int t) {
        List<Integer> l = new ArrayList<>();
        digit(l, image, d, w, h, t, 0, 0);
        return frame(l);
    }

    /** A frame holding the given layers, padded with anchors so that layer 'at' is the anchor (ax, ay). */
    int anchoredFrame(int at, int ax, int ay, List<Integer> pictures) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < at; i++) {
            l.add(anchor(0, 0));
        }
        l.add(anchor(ax, ay));
        l.addAll(pictures);
        return frame(l);
    }

    static List<Integer> list(int... layers) {
        List<Integer> l = new ArrayList<>();
        for (int x : layers) {
            l.add(x);
        }
        return l;
    }

    /** A menu of rows on the given image, entry k lighting row k, with its cursor spot as layer 'at'. */
    int[] menu(int count, int at, int image, int top) {
        int[] entries = new int[count];
        for (int k = 0; k < count; k++) {
            List<Integer> rows = new ArrayList<>();
            for (int r = 0; r < count; r++) {
                rows.add(box(r == k ? 25 : image, 100, 18, 27, top + 30 * r));
            }
            entries[k] = anchoredFrame(at, 27 - 50 - 8, top + 30 * k, rows);
        }
        return entries;
    }

    void buildSets() {
        // 0: splash logo; 1: intro, six frames that bob
        set(0, images(0), box(0, 100, 40, 0, -10));
        int[] intro = new int[6];
        int[] bob = {0, -2, -4, -6, -4, -2};
        for (int i = 0; i < 6; i++) {
            intro[i] = box(1, 90, 36, 0, bob[i]);
        }
        set(1, images(1), intro);

        // 2: small digits 0-9, '-', '/', '+'. Entry 1 also holds the about screen's arrows: layer 0
        // up, layer 2 the corner icon, layer 3 down, which sit on the strokes of the digit 1.
        int[] small = new int[13];
        for (int d = 0; d < 10; d++) {
            small[d] = digitFrame(2, d, 3, 5, 1);
        }
        small[1] = frame(box(2, 1, 3, 1, -1), box(2, 1, 3, 1, 1), box(2, 1, 2, 1, -2), box(2, 1, 2, 1, 2));
        small[10] = box(2, 3, 1, 0, 0);
        small[11] = frame(box(2, 1, 2, 1, -1), box(2, 1, 2, -1, 1));
        small[12] = frame(box(2, 3, 1, 0, 0), box(2, 1, 3, 0, 0));
        set(2, images(2), small);

        // 3: about picture, above the centred text
        set(3, images(6), box(6, 60, 40, 0, -36));

        // 4-7: courts for modes 0-3. Layer 0 fills the screen, then the lines, then layer 7 is the
        // serve-speed box, then the side lines in short steps (they slant in perspective).
        int[][] grounds = {{21, 7}, {21, 21}, {7, 7}, {21, 20}};
        for (int mode = 0; mode < 4; mode++) {
            List<Integer> l = new ArrayList<>();
            int surround = grounds[mode][0], surface = grounds[mode][1];
            l.add(box(surround, W, H, 0, 0));
            // screen y of court depth: far baseline 114 -> -31, service lines 60 -> -16 and
            // -60 -> 23, net 0 -> 2, near baseline -114 -> 46 (Ball.projectToScreen, centre y + 2)
            l.add(box(surface, 86, 77, 0, 8));
            l.add(box(19, 74, 1, 0, -31));
            l.add(box(19, 96, 1, 0, 46));
            l.add(box(19, 76, 1, 0, -16));
            l.add(box(19, 88, 1, 0, 23));
            l.add(box(19, 1, 39, 0, 4));
            l.add(box(18, 26, 9, 69, -102)); // layer 7: serve-speed box
            l.add(box(19, 98, 2, 0, 2)); // the net
            for (int y = -31; y < 46; y += 7) {
                int x = 37 + (48 - 37) * (y + 31) / 77;
                l.add(box(19, 1, 7, x, y + 3));
                l.add(box(19, 1, 7, -x, y + 3));
            }
            set(4 + mode, images(surround, surface, 18, 19), frame(l));
        }

        // racers: opponent sets use image 3, the player's image 4. A body with its feet on the spot
        // and a racket that moves from frame to frame.
        int[][] racerSets = {
            {8, 3, 7}, {17, 4, 7}, // serve: launched on frame 6
            {9, 3, 4}, {19, 4, 4}, // overhead aim and swing
            {11, 3, 4}, {21, 4, 4}, // forehand
            {12, 3, 4}, {22, 4, 4}, // backhand
            {10, 3, 2}, {20, 4, 2}, {38, 4, 2}, // ready to serve
            {13, 3, 2}, {23, 4, 2}, // idle
            {14, 3, 2}, {24, 4, 2}, {15, 3, 2}, {25, 4, 2}, {16, 3, 2}, {26, 4, 2}, // walking
            {18, 3, 1}, // never drawn
        };
        for (int[] rs : racerSets) {
            int image = rs[1];
            int[] entries = new int[rs[2]];
            for (int f = 0; f < entries.length; f++) {
                int rx, ry;
                switch (rs[0]) {
                    case 8: case 17: rx = 6 - f; ry = -6 - 3 * f; break;
                    case 9: case 19: rx = f == 1 ? -3 : 3; ry = f == 1 ? -12 : -20 + 3 * f; break;
                    case 11: case 21: rx = f == 1 ? 9 : 8 - 4 * f; ry = -8; break;
                    case 12: case 22: rx = f == 1 ? -9 : -8 + 4 * f; ry = -8; break;
                    default: rx = 7; ry = f == 0 ? -8 : -9;
                }
                int step = (rs[0] >= 14 && rs[0] <= 16 || rs[0] >= 24 && rs[0] <= 26) ? f : 0;
                entries[f] = frame(box(image, 8, 14, 0, -7 - step), box(image, 4, 3, rx, ry));
            }
            set(rs[0], images(image), entries);
        }

        // 27: the serve gauge. Entries 0-9 are the levels, drawn at the box's bottom-left; 10 and
        // 11 give the box right or left of the racer; 9 also gives the area erased after the serve.
        int[] gauge = new int[12];
        for (int k = 0; k < 10; k++) {
            int bar = box(24, 4, 2 * (k + 1), 3, -1 - (k + 1));
            gauge[k] = k < 9 ? bar : frame(bar, anchor(-14, -24), anchor(14, 0));
        }
        gauge[10] = frame(anchor(8, -24), anchor(14, 0));
        gauge[11] = frame(anchor(-14, -24), anchor(-8, 0));
        set(27, images(24), gauge);

        // 28: ball, then its shadow from low to high
        set(28, images(22, 23), box(22, 3, 3, 0, 0), box(23, 5, 2, 0, 0), box(23, 4, 2, 0, 0),
                box(23, 3, 1, 0, 0), box(23, 2, 1, 0, 0));

        // 29: menu cursor; 30: side panel behind the menus
        set(29, images(9), box(9, 6, 6, 0, 0), box(9, 6, 6, 1, 0), box(9, 6, 6, 2, 0), box(9, 6, 6, 1, 0));
        set(30, images(6), box(6, 50, H, 25 - W / 2, 0));

        // 31: main menu, five rows; layer 15 of each entry is the cursor spot
        set(31, images(8, 25), menu(5, 15, 8, -60));
        // 32: career menu, three rows (new, continue, back); layer 9 is the cursor spot
        set(32, images(10, 25), menu(3, 9, 10, -40));

        // 33: drifting title; entries 0-2 are start spots above the screen, entry 3 the title
        set(33, images(13), anchor(-50, -130), anchor(10, -150), anchor(40, -125), box(13, 40, 10, 0, 0));

        // 34: quick-match court type. Entries 0-3 show the type (1-4) on image 16, entry 0 layer 0
        // places the row label; 4 arrows, 5/6 left/right pressed; 7 arrows on row 1.
        int[] setup = new int[8];
        for (int m = 0; m < 4; m++) {
            List<Integer> l = list(anchor(-68, -55), box(16, 48, 24, 22, -44));
            digit(l, 5, m + 1, 7, 11, 2, 22, -44);
            setup[m] = frame(l);
        }
        setup[4] = frame(box(16, 4, 8, -8, -44), box(16, 4, 8, 52, -44));
        setup[5] = frame(box(16, 6, 12, -8, -44), box(16, 4, 8, 52, -44));
        setup[6] = frame(box(16, 4, 8, -8, -44), box(16, 6, 12, 52, -44));
        setup[7] = frame(box(16, 4, 8, -8, 16), box(16, 4, 8, 52, 16));
        set(34, images(16, 5), setup);

        // 35: games per set 1-6; entry 0 layer 0 places the row label; 6 marks row 1 inactive
        int[] games = new int[7];
        for (int g = 0; g < 6; g++) {
            List<Integer> l = list(anchor(-68, 5), box(17, 48, 24, 22, 16));
            digit(l, 5, g + 1, 7, 11, 2, 22, 16);
            games[g] = frame(l);
        }
        games[6] = frame(box(23, 52, 2, 22, 2), box(23, 52, 2, 22, 30), box(23, 2, 28, -4, 16), box(23, 2, 28, 48, 16));
        set(35, images(17, 5, 23), games);

        // 36: the panel behind help, statistics, ranking and points; layer 0 places the title;
        // 1-3 are the value cursor in state 109 (idle, right, left)
        set(36, images(11, 24), frame(anchor(30 - W / 2, 6 - H / 2), box(11, 160, 150, 0, -10)),
                box(24, 16, 2, 8, 13), frame(box(24, 16, 2, 8, 13), box(24, 3, 6, 19, 6)),
                frame(box(24, 16, 2, 8, 13), box(24, 3, 6, -3, 6)));

        // 37: exit picture, shrinking with the countdown
        int[] exit = new int[9];
        for (int k = 0; k < 9; k++) {
            exit[k] = box(12, 10 + 8 * k, 10 + 4 * k, 0, -30);
        }
        set(37, images(12), exit);

        // 39: score panel. Entries 0-4 rise in and drop out (lift 25, 12, 0); entry 2 also covers
        // the lifted ones for the repaint; entry 5 holds the layout; 6 is the serve marker.
        int[] lift = {25, 12, 0, 12, 25};
        int[] panel = new int[7];
        for (int p = 0; p < 5; p++) {
            panel[p] = p == 2 ? frame(box(18, 150, 56, 0, 0), anchor(-75, -55)) : box(18, 150, 56, 0, -lift[p]);
        }
        List<Integer> layout = list(anchor(0, 0));
        for (int s = 0; s < 3; s++) {
            layout.add(anchor(12 + 14 * s, -12)); // sets, player row
            layout.add(anchor(12 + 14 * s, 12)); // sets, opponent row
        }
        layout.add(anchor(68, -12)); // 7, 8: points, right-aligned at the right edge
        layout.add(anchor(68, 12));
        layout.add(anchor(-62, -19)); // 9, 10: names
        layout.add(anchor(-62, 5));
        layout.add(anchor(-68, -12)); // 11, 12: serve marker
        layout.add(anchor(-68, 12));
        panel[5] = frame(layout);
        panel[6] = box(22, 4, 4, 0, 0);
        set(39, images(18, 22), panel);

        // 40: the frame behind the score panel, drawn once; only entry 11 is used
        int[] backing = new int[12];
        for (int k = 0; k < 11; k++) {
            backing[k] = anchor(0, 0);
        }
        backing[11] = box(24, 158, 64, 0, 0);
        set(40, images(24), backing);

        // 41: score board; entry 0 layers 0 and 2 anchor the two scores, entry 1 is the board
        set(41, images(18, 24), frame(anchor(-14, 0), anchor(0, 0), anchor(14, 0)), frame(box(18, 80, 20, 0, 0), box(24, 4, 2, 0, 0)));

        // 42: big digits 0-9, '-', '/', '+'
        int[] big = new int[13];
        for (int d = 0; d < 10; d++) {
            big[d] = digitFrame(5, d, 7, 11, 2);
        }
        big[10] = box(5, 7, 2, 0, 0);
        big[11] = frame(box(5, 2, 6, 2, -2), box(5, 2, 6, -2, 3));
        big[12] = frame(box(5, 7, 2, 0, 0), box(5, 2, 7, 0, 0));
        set(42, images(5), big);

        // 43: pause selector: resume, options, quit, the chosen row lit
        int[] pause = new int[3];
        for (int k = 0; k < 3; k++) {
            List<Integer> l = list(box(18, 80, 60, 0, 0));
            for (int r = 0; r < 3; r++) {
                l.add(box(r == k ? 24 : 28, 60, 12, 0, -18 + 18 * r));
            }
            pause[k] = frame(l);
        }
        set(43, images(18, 24, 28), pause);

        // 44: career hub, one picture per tournament; entry 0 layers 0/1 place the season label
        // and the colour label
        int[] hub = new int[5];
        for (int t = 0; t < 5; t++) {
            List<Integer> l = list(anchor(60 - W / 2, 24 - H / 2), anchor(60 - W / 2, H - 48 - H / 2), box(14, 80, 50, 27, -10));
            digit(l, 5, t + 1, 7, 11, 2, 27, -10);
            hub[t] = frame(l);
        }
        set(44, images(14, 5), hub);

        // 45: season results; entry 0 layer 0 places the title and layers 1-5 the five rows, where
        // entry 1 (runner-up) or 2 (champion) is drawn
        List<Integer> slots = list(anchor(40 - W / 2, 6 - H / 2));
        for (int i = 0; i < 5; i++) {
            slots.add(anchor(W / 2 - 20, 34 + 26 * i - H / 2));
        }
        slots.add(box(15, 120, 4, 0, H / 2 - 20));
        set(45, images(15, 26, 27), frame(slots), box(26, 10, 10, 0, 8), box(27, 10, 10, 0, 8));

        // 46: in-match options; entry 0 layer 0 places the title, layers 3-5 are the value boxes
        // of the three rows; entries 1-3 are the cursor (idle, left, right) at a box's corner
        set(46, images(18, 24, 28),
                frame(anchor(20 - W / 2, 30 - H / 2), box(18, 164, 120, 0, 0), anchor(0, 0),
                        box(28, 40, 14, 52, -33), box(28, 40, 14, 52, -3), box(28, 40, 14, 52, 27)),
                box(24, 4, 14, -4, 7), box(24, 6, 14, -5, 7), frame(box(24, 4, 14, -4, 7), box(24, 4, 14, 44, 7)));

        // 47-49: landing marker (modes 0 and 3, 1, 2); entry 0 is the largest
        int[] markerImage = {24, 19, 22};
        for (int s = 0; s < 3; s++) {
            int m = markerImage[s];
            set(47 + s, images(m), box(m, 7, 3, 0, 0), box(m, 5, 3, 0, 0), box(m, 3, 3, 0, 0), box(m, 5, 3, 0, 0));
        }
    }

    // ---------------------------------------------------------------- writing

    static byte[] png(int w, int h, int[] palette) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 3, 0, 0, 0}); // 8-bit indexed colour
        chunk(d, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        chunk(d, "PLTE", plte); // right after IHDR, where the game recolours it
        byte[] raw = new byte[(w + 1) * h]; // filter 0, every pixel palette entry 0
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    byte[] textBlock() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        String[] fields = {"name", "power", "forehand", "backhand", "speed", "reaction"};
        d.writeShort(fields.length);
        d.writeShort(OPPONENTS.length);
        for (String f : fields) {
            d.writeUTF(f);
        }
        d.writeInt(0x00000000); // field 0: text slot 0
        for (int i = 0; i < 5; i++) {
            d.writeInt(0x08000001 | i << 8); // fields 1-5: 8-bit numbers in int slots 0-4
        }
        d.writeShort(1);
        d.writeShort(5);
        for (Object[] o : OPPONENTS) {
            d.writeUTF((String) o[0]);
            for (int i = 1; i <= 5; i++) {
                d.writeInt((Integer) o[i]);
            }
        }
        return out.toByteArray();
    }

    byte[] spriteSet(int index) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        short[] imgs = setImages.get(index);
        d.writeShort(imgs.length);
        for (short s : imgs) {
            d.writeShort(s);
        }
        int[] entries = setEntries.get(index);
        d.writeShort(entries.length);
        for (int e : entries) {
            d.writeInt(e);
        }
        return out.toByteArray();
    }

    void write(File dir) throws IOException {
        // resimg.png: a 16-bit length and a PNG per image slot, from offset 0
        ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(imageFile);
        int[] imageOffsets = new int[IMAGES.length];
        for (int i = 0; i < IMAGES.length; i++) {
            imageOffsets[i] = id.size();
            byte[] p = png(Math.max(1, imageSize[i][0]), Math.max(1, imageSize[i][1]), IMAGES[i]);
            id.writeShort(p.length);
            id.write(p);
        }

        // res.png: the random-access items follow the sequential part
        List<byte[]> items = new ArrayList<>();
        items.add(textBlock());
        for (int b = 0; b < 3; b++) {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            DataOutputStream bd = new DataOutputStream(blob);
            bd.writeShort(SILENT_TONE.length);
            bd.write(SILENT_TONE);
            items.add(blob.toByteArray());
        }
        for (int s = 0; s < SETS; s++) {
            items.add(spriteSet(s));
        }
        byte[] head = sequential(new int[items.size()], 0, imageOffsets);
        int[] itemOffsets = new int[items.size()];
        int at = head.length;
        for (int i = 0; i < items.size(); i++) {
            itemOffsets[i] = at;
            at += items.get(i).length;
        }
        head = sequential(itemOffsets, at, imageOffsets);
        ByteArrayOutputStream dataFile = new ByteArrayOutputStream();
        dataFile.write(head);
        for (byte[] item : items) {
            dataFile.write(item);
        }
        dir.mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(dir, "res.png"))) {
            dataFile.writeTo(f);
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, "resimg.png"))) {
            imageFile.writeTo(f);
        }
    }

    /** The header, the six offset tables, the texts, sprites and frames (GameCanvas()). */
    byte[] sequential(int[] itemOffsets, int size, int[] imageOffsets) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(6 << 24 | size); // six tables, no settings block, the file's size
        d.writeShort(0); // table 0: unused
        d.writeShort(1); // table 1: the opponents' text block
        d.writeInt(itemOffsets[0]);
        d.writeShort(3); // table 2: sounds
        for (int b = 1; b <= 3; b++) {
            d.writeInt(itemOffsets[b]);
        }
        d.writeShort(imageOffsets.length); // table 3: images in resimg.png
        for (int o : imageOffsets) {
            d.writeInt(o);
        }
        d.writeShort(SETS); // table 4: sprite sets
        for (int s = 0; s < SETS; s++) {
            d.writeInt(itemOffsets[4 + s]);
        }
        d.writeShort(0); // table 5: empty
        d.writeUTF("");
        d.writeShort(TEXTS.length);
        for (String t : TEXTS) {
            d.writeUTF(t);
        }
        d.writeShort(0);
        d.writeShort(sprites.size());
        for (int[] s : sprites) {
            d.writeInt(s[0] << 24 | 2048 << 12 | 2048); // the box's corner is the image's
            d.writeInt(s[1] << 12 | s[2]);
        }
        d.writeShort(frames.size());
        for (int[] f : frames) {
            d.writeShort(f.length);
            for (int layer : f) {
                d.writeInt(layer);
            }
        }
        d.writeByte(0); // no scenes
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new ResourceBuilder().write(new File(args[0]));
    }
}
