package appserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data of the stand-in of the app's server: the seed catalogue (features, emojis, templates,
 * brag templates, stickers), users and their tokens, comments, settings and stored files. All
 * that the app writes lives here, in memory. The JSON shapes are those of the app's data classes
 * (com.sellelix.snapemoji.data), built as maps.
 */
final class Store {

    static final String FEATURE = "f", EMOJI = "e", TEMPLATE = "t", BRAG = "z", STICKER = "s";

    /** One resource of any kind. Its pictures are files/ID.EXT, files/ID_m.EXT and files/ID_s.EXT. */
    static final class Item {
        String id, kind, title, ext, author;
        List<String> cats, tags, extra;
        int shape, color, w, h, likes, favs;
        long uses, created;
        boolean video, deleted;
        /** Set for uploaded items: the picture's path or URL, used at every size. */
        String file;
        /** The path of the item's animated WebP, if it has one. */
        String webp;
        final Set<String> users = new HashSet<>();

        String path(String size) {
            return file != null ? file : "files/" + id + size + "." + ext;
        }
    }

    static final class Comment {
        String id, resourceId, parentId, text, author, towho;
        int parentType, likes;
        long created;
        boolean removed;
        final List<Comment> children = new ArrayList<>();
        final Set<String> likers = new HashSet<>();
    }

    static final class User {
        String id, nick, pic, signature;
        int gender = 2;
        final Set<String> likes = new HashSet<>(), favs = new HashSet<>();
    }

    static final class Ticket {
        String token, key;
        long expires;
    }

    /*
     * kind|id|title|categories|tags|shape (c,s,t,d)|colour|format (gif, png, mp4)|width|height|extra
     * extra: hot expressions of a template, text fields of a brag template.
     */
    static final String[] SEED = {
            "f|f01|早安打工人|日常|早安,上班,打工人|c|FF7043|gif|240|240",
            "f|f02|周一综合症|日常|周一,上班,困|s|5C6BC0|gif|240|180",
            "f|f03|猫咪发呆|萌宠|猫,发呆,可爱|d|FFCA28|gif|240|240",
            "f|f04|下班啦|日常|下班,开心|t|66BB6A|gif|240|240",
            "f|f05|小狗转圈圈|萌宠|狗,转圈,可爱|c|8D6E63|mp4|240|180",
            "f|f06|吃货的快乐|搞笑|吃,开心,吃货|s|EC407A|gif|240|240",
            "f|f07|我太难了|搞笑|难,哭,崩溃|t|78909C|gif|240|200",
            "f|f08|新年快乐|节日|新年,过年,快乐|d|E53935|gif|240|240",
            "f|f09|加油鸭|日常|加油,鸭,鼓励|c|29B6F6|gif|240|240",
            "f|f10|晚安好梦|日常|晚安,睡觉|s|3949AB|png|240|240",
            "f|f11|海浪来了|搞笑|海,夏天,游泳|t|00ACC1|mp4|240|180",
            "f|f12|生日快乐|节日|生日,快乐,蛋糕|d|AB47BC|gif|240|240",
            "f|f13|无语凝噎|搞笑|无语,尴尬|c|9E9E9E|gif|240|240",
            "f|f14|周末愉快|日常|周末,开心|s|26A69A|gif|240|180",
            "e|e01|哈哈哈|搞笑|笑,哈哈,开心|c|FFB300|gif|200|200",
            "e|e02|捂脸|搞笑|捂脸,尴尬|s|F4511E|gif|200|200",
            "e|e03|猫爪|萌宠|猫,可爱|d|FFD54F|png|200|200",
            "e|e04|狗头|萌宠|狗,狗头,滑稽|t|A1887F|gif|200|200",
            "e|e05|好的|日常|好的,收到,ok|c|43A047|png|200|200",
            "e|e06|谢谢老板|日常|谢谢,老板,感谢|s|FB8C00|gif|200|200",
            "e|e07|吃瓜|搞笑|吃瓜,围观|d|7CB342|gif|200|200",
            "e|e08|晚安|日常|晚安,睡觉|c|5E35B1|png|200|200",
            "e|e09|兔子跳|萌宠|兔子,可爱,跳|t|F06292|gif|200|200",
            "e|e10|红包拿来|节日|红包,新年,过年|s|D32F2F|gif|200|200",
            "e|e11|震惊|搞笑|震惊,惊讶|d|1E88E5|gif|200|200",
            "e|e12|比心|日常|比心,爱你,喜欢|c|E91E63|png|200|200",
            "e|e13|中秋快乐|节日|中秋,月饼,快乐|c|FFA000|gif|200|200",
            "e|e14|摸鱼|日常|摸鱼,上班,偷懒|t|4DB6AC|gif|200|200",
            "t|t01|熊猫头说话|熊猫头|熊猫头,说话|c|424242|png|240|240|我太难了,你说啥,好的吧",
            "t|t02|熊猫头震惊|熊猫头|熊猫头,震惊|d|616161|png|240|240|震惊,怎么可能",
            "t|t03|对话框|对话|对话,聊天|s|039BE5|png|240|200|在吗,收到,晚点说",
            "t|t04|举牌|对话|举牌,口号|t|FDD835|png|240|240|加油,冲鸭",
            "t|t05|猫猫问号|表情包|猫,问号,疑惑|d|FFB74D|gif|240|240|啥?,不懂",
            "t|t06|狗子点赞|表情包|狗,点赞|c|8D6E63|gif|240|240|厉害了,赞",
            "t|t07|大字报|对话|大字,通知|s|C62828|png|240|180|通知,开会啦",
            "t|t08|熊猫头干杯|熊猫头|熊猫头,干杯,喝酒|t|757575|png|240|240|干杯,走一个",
            "z|z01|荣誉证书|证书|证书,荣誉,奖状|s|FFC107|png|240|180|姓名,奖项",
            "z|z02|年度最佳员工|证书|证书,员工,年度|d|FF9800|png|240|180|姓名,年份",
            "z|z03|朋友圈晒豪车|朋友圈|豪车,朋友圈,炫耀|c|212121|png|240|240|车主,车型",
            "z|z04|朋友圈环游世界|朋友圈|旅行,朋友圈,世界|t|0288D1|png|240|240|姓名,地点",
            "z|z05|明星合影|朋友圈|明星,合影|s|7B1FA2|png|240|240|姓名,明星",
            "s|s01|爱心|表情|爱心,喜欢|c|E53935|png|120|120",
            "s|s02|星星|装饰|星星,闪亮|d|FFEB3B|png|120|120",
            "s|s03|对话气泡|装饰|气泡,对话|s|FFFFFF|png|120|120",
            "s|s04|墨镜|表情|墨镜,酷|s|000000|png|120|120",
            "s|s05|汗滴|表情|汗,尴尬|t|4FC3F7|png|120|120",
            "s|s06|礼花|装饰|礼花,庆祝|d|FF4081|png|120|120",
            "s|s07|问号|表情|问号,疑惑|t|FF7043|png|120|120",
            "s|s08|皇冠|装饰|皇冠,王者|t|FFC400|png|120|120",
    };

    /** user id|nickname|gender|colour of the avatar */
    static final String[] SEED_USERS = {"u1|小编|1|FF7043", "u2|路人甲|0|42A5F5", "u3|表情君|2|66BB6A"};

    /** comment id|resource|author|text|likes|id of the comment it answers */
    static final String[] SEED_COMMENTS = {
            "c01|f01|u2|打工人打工魂|12|",
            "c02|f01|u3|早上好呀|3|",
            "c03|f01|u1|一起加油|5|c01",
            "c04|f03|u2|这只猫好可爱|8|",
            "c05|f03|u3|想撸猫|2|c04",
            "c06|f07|u3|真的太难了|6|",
            "c07|f08|u1|新年快乐，万事如意|9|",
            "c08|e01|u2|哈哈哈哈|1|",
    };

    /** key|value of the app's settings */
    static final String[] SETTINGS = {"e_wpid|emoji_demo_account"};

    /** A feature page holds more than the 10 rows after which the feed asks for the next page. */
    static final int BUCKET = 12;

    /** Emojis with an animated WebP, shipped beside the stand-in as webp/ID.webp. */
    static final String[] WEBP = {"e09", "e13", "e14"};

    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    /** provider/external user id -> user id */
    final Map<String, String> logins = new HashMap<>();
    /** access token -> user id */
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Pictures posted to the Weibo-style upload. */
    final List<byte[]> weiboPictures = new ArrayList<>();
    final long started = System.currentTimeMillis();

    Store() {
        for (int i = 0; i < SEED.length; i++) {
            String[] f = SEED[i].split("\\|", -1);
            Item it = new Item();
            it.kind = f[0];
            it.id = f[1];
            it.title = f[2];
            it.cats = list(f[3]);
            it.tags = list(f[4]);
            it.shape = "cstd".indexOf(f[5]);
            it.color = Integer.parseInt(f[6], 16);
            it.video = f[7].equals("mp4");
            it.ext = it.video ? "png" : f[7];
            it.w = Integer.parseInt(f[8]);
            it.h = Integer.parseInt(f[9]);
            it.extra = f.length > 10 ? list(f[10]) : new ArrayList<String>();
            it.created = started - (i + 1) * 3 * 3600000L;
            it.likes = (i * 37) % 90 + 5;
            it.favs = (i * 13) % 30;
            it.uses = (i * 53) % 200 + 10;
            it.author = "u1";
            items.put(it.id, it);
            files.put(it.path(""), Media.image(it.shape, it.color, it.w, it.h, it.ext));
            files.put(it.path("_m"), Media.image(it.shape, it.color, it.w * 2 / 3, it.h * 2 / 3, it.ext));
            files.put(it.path("_s"), Media.image(it.shape, it.color, it.w / 3, it.h / 3, it.ext));
            if (it.video) {
                files.put("files/" + it.id + ".mp4", Media.video(it.shape, it.color, 8, 4));
            }
            if (Arrays.asList(WEBP).contains(it.id)) {
                // longer than 32 characters: the app puts the base URL only before such a path
                it.webp = "files/" + it.id + "_animated_placeholder.webp";
                files.put(it.webp, Media.resource("webp/" + it.id + ".webp"));
            }
        }
        for (String s : SEED_USERS) {
            String[] f = s.split("\\|");
            User u = new User();
            u.id = f[0];
            u.nick = f[1];
            u.gender = Integer.parseInt(f[2]);
            u.pic = "files/avatar_" + u.id + ".png";
            files.put(u.pic, Media.image(Media.CIRCLE, Integer.parseInt(f[3], 16), 96, 96, "png"));
            users.put(u.id, u);
        }
        for (int i = 0; i < SEED_COMMENTS.length; i++) {
            String[] f = SEED_COMMENTS[i].split("\\|", -1);
            Comment c = new Comment();
            c.id = f[0];
            c.resourceId = f[1];
            c.author = f[2];
            c.text = f[3];
            c.likes = Integer.parseInt(f[4]);
            c.created = started - (SEED_COMMENTS.length - i) * 600000L;
            addComment(c, f[5].isEmpty() ? null : f[5]);
        }
        files.put("download/qr.png", Media.image(Media.SQUARE, 0x000000, 200, 200, "png"));
    }

    static List<String> list(String csv) {
        return csv.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(csv.split(",")));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- queries ----

    List<Item> all(String kind) {
        List<Item> out = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.kind.equals(kind) && !it.deleted) {
                out.add(it);
            }
        }
        return out;
    }

    List<Item> newest(List<Item> list) {
        Collections.sort(list, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return Long.compare(b.created, a.created);
            }
        });
        return list;
    }

    List<Item> hottest(List<Item> list) {
        newest(list);
        Collections.sort(list, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return Long.compare(heat(b), heat(a));
            }
        });
        return list;
    }

    long heat(Item it) {
        return it.likes * 2L + it.uses + commentCount(it.id) * 3L;
    }

    /**
     * Whether the item is found by the word: in its title or tags, or (with cats) its categories.
     * An empty word finds everything.
     */
    static boolean matches(Item it, String word, boolean cats) {
        String w = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
        if (w.isEmpty() || it.title.toLowerCase(Locale.ROOT).contains(w)) {
            return true;
        }
        for (String t : it.tags) {
            if (t.toLowerCase(Locale.ROOT).contains(w) || w.contains(t.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return cats && it.cats.contains(word.trim());
    }

    List<Item> filter(List<Item> list, String word, boolean cats) {
        List<Item> out = new ArrayList<>();
        for (Item it : list) {
            if (matches(it, word, cats)) {
                out.add(it);
            }
        }
        return out;
    }

    List<String> categories(String kind) {
        List<String> out = new ArrayList<>();
        for (Item it : all(kind)) {
            for (String c : it.cats) {
                if (!out.contains(c)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    List<String> keywords(String kind) {
        List<String> out = new ArrayList<>();
        for (Item it : hottest(all(kind))) {
            for (String t : it.tags) {
                if (!out.contains(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    /** Feature pages, newest first; a page's stamp is the time of its newest feature. */
    List<List<Item>> buckets() {
        List<Item> features = newest(all(FEATURE));
        List<List<Item>> out = new ArrayList<>();
        for (int i = 0; i < features.size(); i += BUCKET) {
            out.add(features.subList(i, Math.min(features.size(), i + BUCKET)));
        }
        return out;
    }

    /** The newest features added after the stamp (the time of a feature), a page at most. */
    List<Item> newer(long stamp) {
        List<Item> out = new ArrayList<>();
        for (Item it : newest(all(FEATURE))) {
            if (it.created > stamp && out.size() < BUCKET) {
                out.add(it);
            }
        }
        return out;
    }

    // ---- comments ----

    void addComment(Comment c, String parentId) {
        Comment parent = parentId == null ? null : comments.get(parentId);
        if (parent != null) {
            c.parentId = parent.id;
            c.parentType = 2;
            if (c.towho == null) {
                c.towho = parent.author;
            }
            parent.children.add(c);
        } else {
            c.parentId = c.resourceId;
            c.parentType = 1;
        }
        comments.put(c.id, c);
    }

    List<Comment> topComments(String resId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.resourceId.equals(resId) && c.parentType != 2 && !c.removed) {
                out.add(c);
            }
        }
        Collections.reverse(out);
        return out;
    }

    List<Comment> hotComments(String resId) {
        List<Comment> out = topComments(resId);
        Collections.sort(out, new Comparator<Comment>() {
            public int compare(Comment a, Comment b) {
                return b.likes - a.likes;
            }
        });
        return out;
    }

    int commentCount(String resId) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.resourceId.equals(resId) && !c.removed) {
                n++;
            }
        }
        return n;
    }

    /** Answers to the user's comments by others, newest first, after the given time. */
    List<Comment> notices(User me, long since) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            Comment parent = c.parentType == 2 ? comments.get(c.parentId) : null;
            if (parent != null && !c.removed && parent.author.equals(me.id) && !c.author.equals(me.id)
                    && c.created > since) {
                out.add(0, c);
            }
        }
        return out;
    }

    // ---- JSON shapes of the app's data classes ----

    static String url(String path, String prefix) {
        return path == null || path.startsWith("http") ? path : prefix + path;
    }

    Map<String, Object> user(String id, String base) {
        User u = users.get(id);
        if (u == null) {
            return null;
        }
        return obj("userId", u.id, "nickName", u.nick, "userImageUrl", url(u.pic, base),
                "gender", new String[]{"Male", "Female", "Other"}[u.gender]);
    }

    Map<String, Object> comment(Comment c, String base) {
        List<Object> children = new ArrayList<>();
        for (Comment k : c.children) {
            if (!k.removed) {
                children.add(comment(k, base));
            }
        }
        return obj("resId", c.id, "createdTime", new Date(c.created), "modifiedTime", new Date(c.created),
                "parentResId", c.parentId, "parentResType", c.parentType, "commentText", c.text,
                "authorInfo", user(c.author, base), "towhoInfo", c.towho == null ? null : user(c.towho, base),
                "childrenComments", children, "likeCount", c.likes, "dislikeCount", 0, "resourceId", c.resourceId);
    }

    static Map<String, Object> size(int w, int h) {
        return obj("width", w, "height", h);
    }

    List<Map<String, Object>> tagList(Item it) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String t : it.tags) {
            out.add(obj("tag", t));
        }
        return out;
    }

    /** TYBaseResource fields. */
    Map<String, Object> base(Item it, String base) {
        return obj("resId", it.id, "createdTime", new Date(it.created), "modifiedTime", new Date(it.created),
                "title", it.title, "resDescription", it.title, "tags", tagList(it), "catagories", it.cats,
                "useCount", it.uses, "useUsers", it.users.size(), "favoriteCount", it.favs, "likeCount", it.likes,
                "downloadCount", it.uses, "userInfo", user(it.author, base), "isReady", true,
                "isFeature", it.kind.equals(FEATURE), "isNeedUnlock", false);
    }

    int length(String path) {
        byte[] b = files.get(path);
        return b == null ? 0 : b.length;
    }

    String imageType(Item it) {
        return it.ext.equals("gif") ? "eMyEmojiImageType_AnimatedImage" : "eMyEmojiImageType_StaticImage";
    }

    /** MyEmojiItem, or MyEmojiFeatureItem for a feature; prefix goes before the picture paths. */
    Map<String, Object> emoji(Item it, String prefix, String base) {
        Map<String, Object> m = base(it, base);
        m.putAll(obj("imageType", imageType(it), "hqImageUrl", url(it.path(""), prefix),
                "mdImageUrl", url(it.path("_m"), prefix), "ldImageUrl", url(it.path("_s"), prefix),
                "hqFileSizeInBytes", length(it.path("")), "mqFileSizeInBytes", length(it.path("_m")),
                "lqFileSizeInBytes", length(it.path("_s")), "fileExt", it.ext,
                "hqSize", size(it.w, it.h), "mqSize", size(it.w * 2 / 3, it.h * 2 / 3), "lqSize", size(it.w / 3, it.h / 3),
                "shareLinkUrl", base + "share/" + it.id, "totalCommentCount", commentCount(it.id)));
        if (it.webp != null) {
            m.put("webpUrl", url(it.webp, prefix));
            m.put("webpFileSize", length(it.webp));
        }
        List<Object> hot = new ArrayList<>();
        for (Comment c : hotComments(it.id)) {
            if (hot.size() < 3) {
                hot.add(comment(c, base));
            }
        }
        m.put("hotComments", hot);
        if (it.kind.equals(FEATURE)) {
            m.put("hasVideo", it.video);
            m.put("hasMediaList", it.video);
            if (it.video) {
                String clip = "files/" + it.id + ".mp4";
                m.put("mediaLargeList", Collections.singletonList(obj("resourcExt", "mp4", "resourcUrl", base + clip,
                        "resourceFileLength", length(clip), "resourceWidth", 64, "resourcHeight", 48,
                        "duration", 2, "title", it.title, "playcount", it.uses)));
                m.put("mediaPreviewImageList", Collections.singletonList(obj("resourcExt", "png",
                        "resourcUrl", base + it.path(""), "resourceFileLength", length(it.path("")),
                        "resourceWidth", it.w, "resourcHeight", it.h)));
            }
        }
        return m;
    }

    /** MyEmojiSearchItem */
    Map<String, Object> emojiSearch(Item it, String prefix) {
        Map<String, Object> m = obj("resId", it.id, "title", it.title, "desc", it.title, "tags", it.tags,
                "imageType", it.ext.equals("gif") ? 1 : 0, "hqImageUrl", url(it.path(""), prefix),
                "mdImageUrl", url(it.path("_m"), prefix), "ldImageUrl", url(it.path("_s"), prefix),
                "hqSize", size(it.w, it.h), "mqSize", size(it.w * 2 / 3, it.h * 2 / 3), "lqSize", size(it.w / 3, it.h / 3),
                "hdImageWidth", it.w, "hdImageHeight", it.h, "mdImageWidth", it.w * 2 / 3, "mdImageHeight", it.h * 2 / 3);
        if (it.webp != null) {
            m.put("webpUrl", url(it.webp, prefix));
            m.put("webpFileSize", length(it.webp));
        }
        return m;
    }

    List<Map<String, Object>> hotExpress(Item it) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < it.extra.size(); i++) {
            out.add(obj("hotExpress", it.extra.get(i), "useCount", (it.extra.size() - i) * 10));
        }
        return out;
    }

    /** MyEmojiTemplate, with the fields of MyEmojiTemplateFeautureReturn when order >= 0. */
    Map<String, Object> template(Item it, String prefix, String base, int order) {
        Map<String, Object> m = base(it, base);
        m.putAll(obj("imageType", imageType(it), "imageUrl", url(it.path(""), prefix),
                "previewUrl", url(it.path("_m"), prefix), "imageFileSize", length(it.path("")), "fileExt", it.ext,
                "imageDimension", size(it.w, it.h), "hotExpress", hotExpress(it)));
        if (order >= 0) {
            m.putAll(obj("order", order, "region", "cn", "featureTime", new Date(it.created)));
        }
        return m;
    }

    /** MyEmojiTemplateSearchItem */
    Map<String, Object> templateSearch(Item it, String prefix) {
        return obj("resId", it.id, "title", it.title, "desc", it.title, "tags", it.tags,
                "imageType", it.ext.equals("gif") ? 1 : 0, "imageUrl", url(it.path(""), prefix),
                "previewImageUrl", url(it.path("_m"), prefix),
                "preferTextPos", new int[]{it.w / 10, it.h * 7 / 10, it.w * 9 / 10, it.h * 19 / 20},
                "imageWidth", it.w, "imageHeight", it.h, "hotExpress", it.extra);
    }

    /** MyEmojiZBTemplate: an image frame (font 0) at the top, then one text frame per field. */
    Map<String, Object> brag(Item it, String prefix, String base) {
        List<Map<String, Object>> frames = new ArrayList<>();
        frames.add(obj("name", "photo", "position", pos(it.w / 3, it.h / 10, it.w * 2 / 3, it.h * 4 / 10),
                "font", 0, "overlap", 1, "hint", "照片"));
        int n = it.extra.size();
        for (int i = 0; i < n; i++) {
            int top = it.h / 2 + i * (it.h / 2) / n;
            frames.add(obj("name", it.extra.get(i), "position", pos(it.w / 10, top, it.w * 9 / 10, top + (it.h / 2) / n - 2),
                    "color", "#000000", "align", 1, "hint", it.extra.get(i), "font", 20, "limit", 12));
        }
        Map<String, Object> m = base(it, base);
        m.putAll(obj("imageUrl", url(it.path(""), prefix), "previewUrl", url(it.path("_m"), prefix),
                "imageDimension", size(it.w, it.h), "imageFileSize", length(it.path("")), "fileExt", it.ext,
                "moduleName", it.cats.get(0), "type", 0, "frames", frames, "hotExpress", new ArrayList<Object>()));
        return m;
    }

    static String[] pos(int x1, int y1, int x2, int y2) {
        return new String[]{"" + x1, "" + y1, "" + x2, "" + y2};
    }

    /** MyStickerItem */
    Map<String, Object> sticker(Item it, String prefix, String base) {
        Map<String, Object> m = base(it, base);
        m.putAll(obj("imageType", imageType(it), "imageUrl", url(it.path(""), prefix),
                "fileSizeInBytes", length(it.path("")), "fileExt", it.ext, "hqSize", size(it.w, it.h)));
        return m;
    }

    /** The shape of an item of its own kind, for a list with baseUrl (prefix "") or without. */
    Map<String, Object> render(Item it, String prefix, String base) {
        switch (it.kind) {
            case TEMPLATE:
                return template(it, prefix, base, -1);
            case BRAG:
                return brag(it, prefix, base);
            case STICKER:
                return sticker(it, prefix, base);
            default:
                return emoji(it, prefix, base);
        }
    }
}
