/*
 * The stand-in board server for tests and the start command: a small working replacement for the
 * real futaba-style board servers, which can't be reached here. It serves the board menu, the form
 * page, catalogs, thread pages, images and cookies, and takes posts and deletions, all built from
 * what was posted to it (shared/BOARD-PROTOCOL.md says what the app asks). Pages are Shift_JIS with
 * every tag on one line. It listens on port 80 of the address www.2chan.net resolves to, so the JVM
 * needs -Djdk.net.hosts.file pointing at a hosts file (stubs/hosts) that maps the board hosts there.
 */
package jp.cyroto.mayviewerlite.free.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class BoardServer implements HttpHandler {

    static final Charset SJIS = Charset.forName("Shift_JIS");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final String MENU_HOST = "www.2chan.net";
    /** URL and name of each board. The app always lists the first seven; the menu lists the rest. */
    static final String[][] BOARDS = {
        {"http://may.2chan.net/b/", "二次裏(may)"}, {"http://dec.2chan.net/b/", "二次裏(dec)"},
        {"http://jun.2chan.net/b/", "二次裏(jun)"}, {"http://img.2chan.net/b/", "二次裏(img)"},
        {"http://nov.2chan.net/b/", "二次裏(nov)"}, {"http://dat.2chan.net/b/", "二次裏(dat)"},
        {"http://jun.2chan.net/30/", "二次裏(てすとjun)"},
        {"http://may.2chan.net/27/", "ねこ"}, {"http://img.2chan.net/9/", "雑談"}, {"http://jun.2chan.net/31/", "ゲーム"}};
    static final String DELETED = "書き込みをした人によって削除されました";
    /**
     * Used only for the printed time a thread will vanish: nothing here removes a thread when that
     * time passes, unlike a real board, where old threads drop off. Threads leave only through
     * deleteThread, reset or stop.
     */
    static final long LIFETIME_MS = 6L * 3600 * 1000;
    static final Pattern RES_PATH = Pattern.compile("res/(\\d{1,9})\\.htm");
    static final Pattern IMG_PATH = Pattern.compile("(src|thumb|cat)/(\\d{1,18})(s?)\\.(\\w+)");

    static final class Image { String name; byte[] data; int w, h; }
    static final class Post { int no, thread; long time; String name, email, sub, com, pwd; Image image; boolean deleted; }
    static final class Thre { final List<Post> posts = new ArrayList<Post>(); }
    static final class Board {
        final String url, name;
        final Map<Integer, Thre> threads = new LinkedHashMap<Integer, Thre>(); // oldest first
        final Map<String, Image> files = new HashMap<String, Image>();         // by file stem F
        Board(String url, String name) { this.url = url; this.name = name; }
    }

    private static BoardServer instance;
    private final Map<String, Board> boards = new LinkedHashMap<String, Board>(); // by "host/dir/"
    private HttpServer http;
    private ExecutorService pool;
    private int nextNo;
    private long lastFile;

    private BoardServer() {
        for (String[] b : BOARDS) boards.put(b[0].substring("http://".length()), new Board(b[0], b[1]));
        reset();
    }

    /** Starts the single server of this JVM, or returns it when it already runs. */
    public static synchronized BoardServer start() {
        if (instance != null) return instance;
        BoardServer s = new BoardServer();
        try {
            // One listener serves every board host and tells them apart by the Host header, where
            // the real boards are separate hosts.
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(MENU_HOST), 80), 50);
        } catch (IOException e) {
            throw new IllegalStateException("board server could not listen on port 80: " + e, e);
        }
        s.pool = Executors.newFixedThreadPool(6, new ThreadFactory() {
            public Thread newThread(Runnable r) { Thread t = new Thread(r, "board-server"); t.setDaemon(true); return t; }
        });
        s.http.createContext("/", s);
        s.http.setExecutor(s.pool);
        s.http.start();
        return instance = s;
    }

    /** Stops the server and its worker threads; the next start() makes a new one. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (BoardServer.class) { if (instance == this) instance = null; }
    }

    /** Forgets all threads, posts, images and counters. */
    public synchronized void reset() {
        for (Board b : boards.values()) { b.threads.clear(); b.files.clear(); }
        nextNo = 1000;
        lastFile = 0;
    }

    /**
     * Posts as another user would, with the same rules as an HTTP post: a new thread when resto is
     * null, else a reply to thread resto. image may be null; imageExt is e.g. "jpg". Returns the
     * post's No.; throws IllegalArgumentException with the server's reason when the post is refused.
     */
    public int post(String boardUrl, String resto, String name, String email, String sub, String com,
                    String pwd, byte[] image, String imageExt) {
        Map<String, String> f = new HashMap<String, String>();
        f.put("resto", resto); f.put("name", name); f.put("email", email);
        f.put("sub", sub); f.put("com", com); f.put("pwd", pwd);
        Object r = regist(board(boardUrl), f, image, imageExt == null ? null : "upload." + imageExt.replace(".", ""), null);
        if (r instanceof String) throw new IllegalArgumentException((String) r);
        return ((Post) r).no;
    }

    /** Makes a thread vanish, so its page (and its images) answer 404. */
    public synchronized void deleteThread(String boardUrl, int no) {
        Board b = board(boardUrl);
        Thre t = b.threads.remove(no);
        if (t != null) for (Post p : t.posts) if (p.image != null) b.files.remove(stem(p.image.name));
    }

    private Board board(String url) {
        String key = url.replaceFirst("^http://", "");
        Board b = boards.get(key.endsWith("/") ? key : key + "/");
        if (b == null) throw new IllegalArgumentException("no such board: " + url);
        return b;
    }

    // ------------------------------------------------------------------ posting and deleting

    /** Returns the new Post, or the reason text when the post is refused. */
    private synchronized Object regist(Board b, Map<String, String> f, byte[] img, String imgName, String cookiePwd) {
        // Refuses only an empty comment or a missing thread; a real board also limits file size
        // and posting rate, which this one never checks.
        String com = norm(f.get("com"));
        if (com.isEmpty()) return "何か書いて下さい";
        String resto = f.get("resto") == null ? "" : f.get("resto").trim();
        Thre t = null;
        if (!resto.isEmpty() && !resto.equals("0")) {
            t = resto.matches("\\d{1,9}") ? b.threads.get(Integer.parseInt(resto)) : null;
            if (t == null) return "スレッドがありません";
        }
        Post p = new Post();
        p.no = nextNo++;
        p.thread = t == null ? p.no : t.posts.get(0).no;
        p.time = System.currentTimeMillis();
        p.name = orDefault(norm(f.get("name")).replace("\n", " "), "としあき");
        p.email = norm(f.get("email")).replace("\n", " ");
        p.sub = orDefault(norm(f.get("sub")).replace("\n", " "), "無念");
        p.com = com;
        String pwd = f.get("pwd") == null ? "" : f.get("pwd");
        p.pwd = !pwd.isEmpty() ? pwd : cookiePwd == null ? "" : cookiePwd; // empty: can't be deleted by key
        if (img != null && img.length > 0) p.image = storeImage(b, img, imgName);
        if (t == null) b.threads.put(p.no, t = new Thre());
        t.posts.add(p);
        return p;
    }

    private Image storeImage(Board b, byte[] data, String fileName) {
        String ext = sniff(data);
        if (ext == null && fileName != null && fileName.lastIndexOf('.') >= 0)
            ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext == null || !ext.matches("[a-z0-9]{1,5}")) ext = "jpg";
        lastFile = Math.max(System.currentTimeMillis(), lastFile + 1); // file name F: the time in ms
        Image im = new Image();
        im.name = lastFile + "." + ext;
        im.data = data;
        try {
            java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
            if (bi != null) { im.w = bi.getWidth(); im.h = bi.getHeight(); }
        } catch (Throwable e) { /* size stays unknown */ }
        b.files.put(stem(im.name), im);
        return im;
    }

    /** Returns null on success, or the reason text; a refused request leaves every post as it was. */
    private synchronized String usrdel(Board b, Map<String, String> f, String cookiePwd) {
        String pwd = f.get("pwd") == null ? "" : f.get("pwd");
        String key = !pwd.isEmpty() ? pwd : cookiePwd == null ? "" : cookiePwd;
        List<Post> targets = new ArrayList<Post>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (!"delete".equals(e.getValue()) || !e.getKey().matches("\\d{1,9}")) continue;
            int no = Integer.parseInt(e.getKey());
            for (Thre t : b.threads.values()) for (Post p : t.posts) if (p.no == no) targets.add(p);
        }
        if (targets.isEmpty()) return "該当記事がみつかりません";
        for (Post p : targets) if (key.isEmpty() || !key.equals(p.pwd)) return "削除キーが違います";
        for (Post p : targets) {
            if (p.image != null) b.files.remove(stem(p.image.name));
            p.image = null;
            if (!"on".equals(f.get("onlyimage"))) p.deleted = true;
        }
        return null;
    }

    // ------------------------------------------------------------------ HTTP

    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Throwable e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", "error".getBytes(LATIN1)); } catch (Throwable ignored) { }
        } finally {
            ex.close();
        }
    }

    /** Routes by the Host header plus the path; "//" in a path counts as "/". */
    private void route(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        if (host.equals(MENU_HOST) && path.equals("/bbsmenu.html")) { page(ex, 200, menuPage()); return; }
        int slash = path.indexOf('/', 1);
        Board b = slash < 0 ? null : boards.get(host + path.substring(0, slash + 1));
        if (b == null) { notFound(ex); return; }
        String dir = path.substring(0, slash + 1), rest = path.substring(slash + 1);
        Map<String, String> query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
        Map<String, String> cookies = parseCookies(ex.getRequestHeaders().get("Cookie"));
        Matcher m;
        if (rest.equals("futaba.php") && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
            handlePost(ex, b, dir, cookies);
        } else if (rest.equals("futaba.htm") || rest.isEmpty()) {
            page(ex, 200, formPage(b));
        } else if (rest.equals("futaba.php") && "cat".equals(query.get("mode"))) {
            page(ex, 200, catalogPage(b, query.get("sort"), cookies.get("cxyl")));
        } else if (rest.equals("futaba.php")) { // the cookie fetch (?guid=on or bare)
            ex.getResponseHeaders().add("Set-Cookie", "posttime=" + System.currentTimeMillis() + "; path=" + dir);
            send(ex, 200, "text/plain", "ok".getBytes(LATIN1));
        } else if ((m = RES_PATH.matcher(rest)).matches()) {
            String html = threadPage(b, Integer.parseInt(m.group(1)));
            if (html == null) notFound(ex); else page(ex, 200, html);
        } else if ((m = IMG_PATH.matcher(rest)).matches()) {
            Image im = findImage(b, m.group(1), m.group(2), m.group(3).equals("s"), m.group(2) + "." + m.group(4));
            if (im == null) notFound(ex); else send(ex, 200, contentType(im.name), im.data);
        } else {
            notFound(ex);
        }
    }

    /** src/F.ext is the file itself; thumb/Fs.jpg and cat/Ns.jpg (N: thread No.) give the same bytes. */
    private synchronized Image findImage(Board b, String kind, String num, boolean small, String file) {
        Image im = null;
        if (kind.equals("src")) im = small ? null : b.files.get(num);
        else if (small && file.endsWith(".jpg") && kind.equals("thumb")) im = b.files.get(num);
        else if (small && file.endsWith(".jpg") && num.length() < 10) {
            Thre t = b.threads.get(Integer.parseInt(num));
            return t == null ? null : t.posts.get(0).image;
        }
        return im != null && (!kind.equals("src") || im.name.equals(file)) ? im : null;
    }

    private void handlePost(HttpExchange ex, Board b, String dir, Map<String, String> cookies) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> f = new LinkedHashMap<String, String>();
        byte[][] file = new byte[1][];
        String[] fileName = new String[1];
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(ct), f, file, fileName);
        } else {
            f.putAll(parseUrlEncoded(new String(body, LATIN1)));
        }
        String mode = f.get("mode");
        if ("regist".equals(mode)) {
            Object r = regist(b, f, file[0], fileName[0], cookies.get("pwdc"));
            if (r instanceof String) { page(ex, 200, resultPage(null, (String) r)); return; }
            Post p = (Post) r;
            ex.getResponseHeaders().add("Set-Cookie", "posttime=" + p.time + "; path=" + dir);
            if (!p.pwd.isEmpty())
                ex.getResponseHeaders().add("Set-Cookie", "pwdc=" + URLEncoder.encode(p.pwd, "Shift_JIS") + "; path=" + dir);
            page(ex, 200, resultPage(b.url + "res/" + p.thread + ".htm",
                p.thread == p.no ? "スレッド<b>" + p.no + "</b>に切り替えます" : "書きこみました。画面を切り替えます"));
        } else if ("usrdel".equals(mode)) {
            String err = usrdel(b, f, cookies.get("pwdc"));
            page(ex, 200, err == null ? resultPage(b.url + "futaba.htm", "削除しました") : resultPage(null, err));
        } else {
            page(ex, 200, resultPage(null, "不正なリクエストです"));
        }
    }

    // ------------------------------------------------------------------ pages

    private static String head(String title) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\"><title>"
            + esc(title) + "</title></head>\n";
    }

    /** Success has the META refresh before body; failure has none, and its body text says why. */
    private static String resultPage(String refreshUrl, String bodyHtml) {
        String meta = refreshUrl == null ? "" : "<META HTTP-EQUIV=\"refresh\" content=\"1;URL=" + refreshUrl + "\">";
        return "<html><head>" + meta + "<title>ふたば</title></head><body>" + bodyHtml + "</body></html>\n";
    }

    private static String menuPage() {
        StringBuilder sb = new StringBuilder(head("ふたば☆ちゃんねる")).append("<body>\n<b>画像板</b><br>\n");
        // Only the three extra boards are listed here, where the real menu lists many more.
        for (int i = 7; i < BOARDS.length; i++) // the app lists the first seven itself
            sb.append("<a href=\"").append(BOARDS[i][0]).append("futaba.htm\" target=\"cont\">").append(BOARDS[i][1]).append("</a><br>\n");
        // The app drops the last link it parses, so one more link stands after the served boards.
        sb.append("<a href=\"http://www.2chan.net/junbi/futaba.htm\" target=\"cont\">準備</a><br>\n");
        return sb.append("<b>スクリプト</b><br>\n</body></html>\n").toString();
    }

    private static String formPage(Board b) {
        return head(b.name) + "<body>\n"
            + "<form action=\"futaba.php?guid=on\" method=\"POST\" enctype=\"multipart/form-data\">\n"
            + "<input type=hidden name=mode value=\"regist\">\n<table>\n"
            + "<tr><td><b>おなまえ</b></td><td><input type=text name=name size=28></td></tr>\n"
            + "<tr><td><b>E-mail</b></td><td><input type=text name=email size=28></td></tr>\n"
            + "<tr><td><b>題　　名</b></td><td><input type=text name=sub size=35><input type=submit value=\"返信する\"></td></tr>\n"
            + "<tr><td><b>コメント</b></td><td><textarea name=com cols=48 rows=4></textarea></td></tr>\n"
            + "<tr><td><b>添付File</b></td><td><input type=file name=upfile size=35></td></tr>\n"
            + "<tr><td><b>削除キー</b></td><td><input type=password name=pwd size=8 maxlength=12></td></tr>\n"
            + "</table>\n</form>\n</body></html>\n";
    }

    /**
     * Catalog cells, at most cols*rows of the cxyl cookie ("cols x rows x chars", default 14x6x4),
     * titled with the first chars characters of the comment. sort as on futaba: none, 0 and 1
     * newest thread first, 2 oldest first, 3 most replies first, 4 fewest, others newest.
     */
    private synchronized String catalogPage(Board b, String sort, String cxyl) {
        int[] c = {14, 6, 4};
        String[] v = cxyl == null ? new String[0] : cxyl.split("x");
        for (int i = 0; i < 3 && i < v.length; i++) if (v[i].trim().matches("\\d{1,3}")) c[i] = Integer.parseInt(v[i].trim());
        int cols = Math.max(1, c[0]), max = cols * Math.max(1, c[1]), chars = c[2];
        List<Thre> list = new ArrayList<Thre>(b.threads.values());
        final int s = sort != null && sort.matches("\\d{1,2}") ? Integer.parseInt(sort) : 0;
        if (s != 2) Collections.reverse(list);
        if (s == 3 || s == 4) Collections.sort(list, new Comparator<Thre>() { // stable: ties stay newest first
            public int compare(Thre x, Thre y) { return (s == 4 ? 1 : -1) * (x.posts.size() - y.posts.size()); }
        });
        StringBuilder sb = new StringBuilder(head(b.name)).append("<body>\n<table border=1 align=center id='cattable'>\n<tr>\n");
        for (int n = 0; n < list.size() && n < max; n++) {
            if (n > 0 && n % cols == 0) sb.append("</tr>\n<tr>\n");
            Thre t = list.get(n);
            Post op = t.posts.get(0);
            String text = op.deleted ? DELETED : op.com.replace("\n", "");
            sb.append("<td><a href='res/").append(op.no).append(".htm' target='_blank'>");
            if (op.image != null) {
                int[] wh = fit(op.image, 50);
                sb.append("<img src='").append(b.url).append("cat/").append(op.no).append("s.jpg' border=0 width=")
                  .append(wh[0]).append(" height=").append(wh[1]).append(" alt=''>");
            }
            sb.append("</a><br><small>").append(esc(text.substring(0, Math.min(chars, text.length()))))
              .append("</small><br><font size=2>").append(t.posts.size() - 1).append("</font></td>\n");
        }
        return sb.append("</tr>\n</table>\n</body></html>\n").toString();
    }

    /** The thread page, or null when the thread does not exist. */
    private synchronized String threadPage(Board b, int no) {
        Thre t = b.threads.get(no);
        if (t == null) return null;
        Post op = t.posts.get(0);
        StringBuilder sb = new StringBuilder(head(op.sub + " - " + b.name + "＠ふたば"));
        sb.append("<body bgcolor=\"#FFFFEE\">\n<div class=\"ad\">広告:::</div>\n");
        sb.append("<form action=\"futaba.php\" method=POST>\n<input type=hidden name=mode value=usrdel>\n<div class=thre>\n");
        if (op.image != null) sb.append(imageHtml(b, op.image, 250)).append("\n");
        sb.append(postHeader(op)).append(" <small>").append(time("HH:mm", op.time + LIFETIME_MS))
          .append("頃消えます</small>\n<blockquote>").append(bodyHtml(op)).append("</blockquote>\n");
        for (Post p : t.posts.subList(1, t.posts.size())) {
            sb.append(p.deleted ? "<table border=0 class=deleted>" : "<table border=0>")
              .append("<tr><td class=rts>…</td><td class=rtd>").append(postHeader(p));
            if (p.image != null) sb.append("<br> &nbsp; &nbsp; ").append(imageHtml(b, p.image, 125));
            sb.append("<blockquote>").append(bodyHtml(p)).append("</blockquote></td></tr></table>\n");
        }
        return sb.append("</div>\n<input type=hidden name=onlyimage value=off>削除キー<input type=password name=pwd size=8>")
          .append("<input type=submit value=\"記事削除\">\n</form>\n</body></html>\n").toString();
    }

    private static String postHeader(Post p) {
        String name = esc(p.name);
        if (!p.email.isEmpty()) name = "<a href=\"mailto:" + esc(p.email) + "\">" + name + "</a>";
        return "<input type=checkbox name=\"" + p.no + "\" value=delete id=delcheck" + p.no + ">"
            + "<font color='#cc1105'><b>" + esc(p.sub) + "</b></font> "
            + "<font color='#117743'><b>" + name + "</b></font> "
            + time("yy/MM/dd(E)HH:mm:ss", p.time) + idPart(p) + " No." + p.no
            + " <a class=del href=\"javascript:void(0);\">del</a>";
    }

    /** A writer who puts id表示 in the e-mail field gets an ID, from the delete key and the day. */
    private static String idPart(Post p) {
        if (!p.email.equals("id表示")) return "";
        return " ID:" + String.format("%08x", (p.pwd + time("yyMMdd", p.time)).hashCode());
    }

    private static String imageHtml(Board b, Image im, int max) {
        String src = b.url + "src/" + im.name;
        int[] wh = fit(im, max);
        return "<a href=\"" + src + "\" target=\"_blank\">" + im.name + "</a>-(" + im.data.length + " B)<br>"
            + "<a href=\"" + src + "\" target=\"_blank\"><img src=\"" + b.url + "thumb/" + stem(im.name)
            + "s.jpg\" border=0 align=left width=" + wh[0] + " height=" + wh[1] + " hspace=20 alt=\""
            + im.data.length + " B\"></a>";
    }

    private static String bodyHtml(Post p) {
        if (p.deleted) return "<font color=\"#ff0000\">" + DELETED + "</font>";
        StringBuilder sb = new StringBuilder();
        String[] lines = p.com.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append("<br>");
            if (lines[i].startsWith(">")) sb.append("<font color=\"#789922\">").append(esc(lines[i])).append("</font>");
            else sb.append(esc(lines[i]));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ helpers

    /** Thumbnail size: the image scaled to fit max x max (max x max when the size is unknown). */
    private static int[] fit(Image im, int max) {
        if (im.w <= 0 || im.h <= 0) return new int[] {max, max};
        double k = Math.min(1.0, Math.min((double) max / im.w, (double) max / im.h));
        return new int[] {Math.max(1, (int) (im.w * k)), Math.max(1, (int) (im.h * k))};
    }

    private static String time(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.JAPAN);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(new Date(ms));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Newlines as "\n", trailing white space dropped, null as "". */
    private static String norm(String s) {
        return s == null ? "" : s.replace("\r\n", "\n").replace('\r', '\n').replaceAll("\\s+$", "");
    }

    private static String orDefault(String s, String d) { return s.trim().isEmpty() ? d : s; }

    private static String stem(String fileName) { return fileName.substring(0, fileName.indexOf('.')); }

    private static String sniff(byte[] d) {
        if (d.length < 4) return null;
        if ((d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        if ((d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        return d[0] == 'B' && d[1] == 'M' ? "bmp" : null;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        return ext.matches("png|gif|bmp|webp") ? "image/" + ext : "application/octet-stream";
    }

    private static void page(HttpExchange ex, int code, String html) throws IOException {
        send(ex, code, "text/html; charset=Shift_JIS", html.getBytes(SJIS));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        page(ex, 404, "<html><head><title>404 Not Found</title></head><body>Not Found</body></html>\n");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** a=b&c=d with %XX escapes in Shift_JIS. */
    private static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "Shift_JIS"),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "Shift_JIS"));
            } catch (Exception e) { /* skip a malformed pair */ }
        }
        return map;
    }

    /** Cookie headers as name to value; the first of a name wins, attributes like path come along harmlessly. */
    private static Map<String, String> parseCookies(List<String> headers) {
        Map<String, String> map = new HashMap<String, String>();
        if (headers != null) for (String h : headers) for (String c : h.split(";")) {
            int eq = c.indexOf('=');
            if (eq <= 0 || map.containsKey(c.substring(0, eq).trim())) continue;
            String v = c.substring(eq + 1).trim();
            try { v = URLDecoder.decode(v, "Shift_JIS"); } catch (Exception e) { /* keep it raw */ }
            map.put(c.substring(0, eq).trim(), v);
        }
        return map;
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Text parts go into fields (decoded as Shift_JIS); the part named upfile into file/fileName. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
                                       byte[][] file, String[] fileName) {
        if (boundary.isEmpty()) return;
        byte[] delim = ("--" + boundary).getBytes(LATIN1), crlf2 = "\r\n\r\n".getBytes(LATIN1);
        Pattern namePat = Pattern.compile("(?i);\\s*name=\"([^\"]*)\""), filePat = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
        for (int pos = indexOf(body, delim, 0), next; pos >= 0; pos = next) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            if ((next = indexOf(body, delim, start)) < 0) break;
            int hdrEnd = indexOf(body, crlf2, start);
            if (hdrEnd < 0 || hdrEnd >= next) continue;
            String headers = new String(body, start, hdrEnd - start, SJIS);
            byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2)); // minus the CRLF
            Matcher n = namePat.matcher(headers), fn = filePat.matcher(headers);
            if (!n.find()) continue;
            if (n.group(1).equals("upfile")) {
                file[0] = data;
                fileName[0] = fn.find() ? fn.group(1) : null;
            } else {
                fields.put(n.group(1), new String(data, SJIS));
            }
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
