/*
 * A small replacement of the school's web server, which cannot be had here. It listens on
 * 127.0.0.1:8765, the address of R.string.Url and ApiUrls, and serves what the app asks of it:
 * the login check against a small user list, the student home page with its courseware links,
 * the logout and record pages, the study-time and study-location reports (recorded, and printed
 * one line each), and courseware files from stubs/server/files. Paths match without regard to
 * case. Run it alone with its main(), or through the start (README).
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SchoolServer {
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    public static final Map<String, String> USERS = new LinkedHashMap<>();
    // Every study-time and study-location report, as "path?query".
    public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<>());
    // The last study location reported for each student and video ("stu/cai"), in seconds: the
    // saved position that the home page's video link gives.
    public static final Map<String, Integer> LOCATIONS = new ConcurrentHashMap<>();
    public static File files = new File("stubs/server/files");
    // While true the .aspx pages fail as a server whose database is down: they redirect to its
    // error page (HTML).
    public static volatile boolean databaseDown;
    static HttpServer server;

    static {
        USERS.put("2023001", "123456");
        USERS.put("2023002", "654321");
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("school server on " + BASE);
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", SchoolServer::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String lower = path.toLowerCase();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String stu = query.getOrDefault("stu_no", "");
        if (lower.endsWith(".aspx") && databaseDown) {
            exchange.getResponseHeaders().set("Location", BASE + "GenericErrorPage.htm?aspxerrorpath=" + path);
            send(exchange, 302, "text/html", "");
        } else if (lower.equals("/genericerrorpage.htm")) {
            send(exchange, 200, "text/html", page("服务器错误", "<h1>Server Error</h1>"));
        } else if (lower.equals("/swebmb/ajax/chkstulogin_pg.aspx")) {
            String password = USERS.get(stu);
            boolean ok = password != null && password.equals(query.get("psd"));
            send(exchange, 200, "application/json", ok ? "{\"errcode\":\"0\",\"errmsg\":\"登录成功\"}"
                    : "{\"errcode\":\"1\",\"errmsg\":\"用户名或密码错误\"}");
        } else if (lower.equals("/swebmb/ajax/chkcaidatatimes_pg.aspx") || lower.equals("/swebmb/ajax/chkcaistudylocation_pg.aspx")) {
            String report = path + "?" + exchange.getRequestURI().getRawQuery();
            REPORTS.add(report);
            if (query.containsKey("location")) {
                LOCATIONS.put(stu + "/" + query.get("cai_no"), Integer.valueOf(query.get("location")));
            }
            System.out.println("report " + report);
            send(exchange, 200, "application/json", "{\"errcode\":\"0\",\"errmsg\":\"\"}");
        } else if (lower.equals("/swebmb/stumain.aspx")) {
            send(exchange, 200, "text/html", homePage(stu));
        } else if (lower.equals("/swebmb/logout.aspx")) {
            send(exchange, 200, "text/html", page("退出登录", "<a href=\"" + BASE + "swebmb/logout1.aspx?stu_no=" + stu + "\">确认退出</a>"));
        } else if (lower.equals("/swebmb/logout1.aspx")) {
            send(exchange, 200, "text/html", page("退出登录", "已退出"));
        } else if (lower.equals("/swebmb/mytestinfo.aspx") || lower.equals("/swebmb/myjudge.aspx")) {
            send(exchange, 200, "text/html", page(lower.contains("judge") ? "批阅记录" : "考试练习记录",
                    "<p>暂无记录</p><a href=\"" + BASE + "swebmb/stumain.aspx?stu_no=" + stu + "\">返回首页</a>"));
        } else if (lower.equals("/swebmb/classinfo.aspx")) {
            send(exchange, 200, "text/html", page("班级信息", "<a href=\"" + BASE + "swebmb/stumain.aspx?stu_no=" + stu + "\">返回首页</a>"));
        } else {
            File file = new File(files, path.substring(1));
            if (file.isFile() && !path.contains("..")) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/html", page("404", "找不到 " + path));
            }
        }
    }

    /**
     * The home page's courseware links, in the shapes the app reads by position. Video: 0 cai_no,
     * 1 cls_no, 2 stu_no, 3 file, 4 kind, 5 idle minutes, 6 cur_id, 7 extension, 8 saved position
     * in seconds (the last location reported). Document: 0 cai_no, 1 cls_no, 2 stu_no, 3 file,
     * 4 kind, 5 reminder minutes, 6 cur_id, 7 file-name suffix, 8 name, 9 download flag.
     */
    public static String homePage(String stu) {
        StringBuilder links = new StringBuilder("<h1>" + stu + " 的课程</h1><ul>");
        links.append(link(videoLink("101", stu, "~/kj/lesson1.mp4", 5, LOCATIONS.getOrDefault(stu + "/101", 0)), "第一课 视频"));
        links.append(link(documentLink("102", stu, "~/kj/lesson2.pdf", "PDF", 0, "_1"), "第二课 PDF"));
        links.append(link(documentLink("103", stu, "~/kj/lesson3.doc", "WORD", 5, "_1"), "第三课 WORD"));
        links.append(link(documentLink("104", stu, "~/kj/lesson4.xls", "EXCEL", 0, "_1"), "第四课 EXCEL"));
        links.append(link(documentLink("105", stu, "~/kj/lesson5.ppt", "PPT", 0, "_1"), "第五课 PPT"));
        links.append(link(BASE + "swebmb/classinfo.aspx?stu_no=" + stu, "班级信息"));
        links.append(link(BASE + "swebmb/mytestinfo.aspx?stu_no=" + stu, "考试练习记录"));
        links.append(link(BASE + "swebmb/myJudge.aspx?stu_no=" + stu, "批阅记录"));
        links.append(link(BASE + "swebmb/logout.aspx", "退出登录"));
        return page("首页", links + "</ul>");
    }

    public static String videoLink(String cai, String stu, String file, int idleMinutes, int position) {
        return BASE + "swebmb/Player.aspx?cai_no=" + cai + "&cls_no=201&stu_no=" + stu + "&file=" + file
                + "&kind=" + encode("视频文件") + "&min=" + idleMinutes + "&cur_id=301&ext=mp4&loc=" + position;
    }

    public static String documentLink(String cai, String stu, String file, String kind, int minutes, String suffix) {
        return BASE + "swebmb/CaiView.aspx?cai_no=" + cai + "&cls_no=201&stu_no=" + stu + "&file=" + file
                + "&kind=" + kind + "&min=" + minutes + "&cur_id=301&suffix=" + suffix + "&name=" + cai + "&down=1";
    }

    static String link(String href, String text) {
        return "<li><a href=\"" + href.replace("&", "&amp;") + "\">" + text + "</a></li>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
