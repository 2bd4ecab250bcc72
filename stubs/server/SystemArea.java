// Part of the stand-in game server (not the game's real server): system jobs: notices, links, toplist, guide book, leaving the game, rename, error report.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.GameServer.Account;
import server.GameServer.Cmd;
import server.GameServer.Hero;
import server.GameServer.Session;

public final class SystemArea implements GameServer.Area {
    /** The server's links (sysLL, 1/33): id, title, text; each also comes as a link card (28/-14). */
    private static final String[][] LINKS = {{"1", "\u6e38\u620f\u516c\u544a", "\u672c\u5468\u7684\u6d3b\u52a8\u4e0e\u66f4\u65b0"}}; // 游戏公告: 本周的活动与更新
    /** The guide book (2/43): parent id, then id, title, text ("" = has entries below), expandable. */
    private static final Object[][] GUIDE = {
        {0, 1, "\u65b0\u624b\u6307\u5357", "", 1}, // 新手指南
        {0, 2, "\u6309\u952e", "\u65b9\u5411\u952e\u8d70\u8def\uff0c\u786e\u5b9a\u952e\u4e0e\u4eba\u8bf4\u8bdd", 0}, // 按键: 方向键走路，确定键与人说话
        {0, 3, "\u6d3b\u52a8", "", 0}, // 活动: a page of its own
        {3, 31, "\u6bcf\u65e5\u6d3b\u52a8", "\u6bcf\u5929\u4e2d\u5348\u5f00\u653e", 0}, // 每日活动: 每天中午开放
        {1, 11, "\u4efb\u52a1", "\u5411\u5730\u56fe\u4e0a\u7684NPC\u9886\u53d6\u4efb\u52a1", 0}, // 任务: 向地图上的NPC领取任务
        {1, 12, "\u6218\u6597", "\u9760\u8fd1\u602a\u7269\u5373\u53ef\u6218\u6597", 0}, // 战斗: 靠近怪物即可战斗
    };
    /** Toplist kinds (2/58): title, the client's column kind (1 money, 3 level). */
    private static final Object[][] TOPLISTS = {{"\u7b49\u7ea7\u6392\u884c", 3}, {"\u91d1\u94b1\u6392\u884c", 1}}; // 等级排行 金钱排行
    /** 重新选择角色 again within this time is refused. */
    static final long RESELECT_PAUSE = 10000;

    private final GameServer server;
    /** The links each hero has followed from a link card (28,14). */
    private final Map<Hero, Set<String>> followed = new HashMap<>();
    private final Map<Hero, Long> lastReselect = new HashMap<>();
    /** What reached the stand-in outside the game's requests: error reports, pages fetched, proxied requests. */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    SystemArea(GameServer server) {
        this.server = server;
    }

    /** Error reports (1/100), pages fetched (GET) and proxied requests, as text lines. */
    public List<String> seen() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    void note(String line) {
        System.out.println(line);
        seen.add(line);
    }

    /** A page the client fetches (a link command 1/101, the web portal): noted, answered with a line. */
    String page(String path) {
        note("GET " + path);
        return "stand-in page " + path;
    }

    private String linkUrl(String id) {
        return "http://127.0.0.1:" + server.getPort() + "/link?id=" + id;
    }

    public Cmd handle(String key, Cmd request, DataInputStream in, Session session) throws IOException {
        Hero hero = session.account.hero;
        switch (key) {
            case "1/33": { // the links the hero has not followed yet; each also pushed as a link card
                List<String[]> links = new ArrayList<>();
                for (String[] link : LINKS) {
                    if (!followed.getOrDefault(hero, Collections.emptySet()).contains(linkUrl(link[0]))) {
                        links.add(link);
                        GameServer.push(session, 28, -14, out -> {
                            out.writeUTF(link[1]);
                            out.writeUTF(linkUrl(link[0]));
                        });
                    }
                }
                GameServer.push(session, 1, -10, out -> { // a notice card that closes with 返回
                    out.writeUTF("\u7cfb\u7edf\u516c\u544a"); // 系统公告
                    out.writeInt(0);
                    out.writeUTF(hero.name + "\uff0c\u60a8\u6709" + links.size() + "\u4e2a\u65b0\u94fe\u63a5"); // ，您有N个新链接
                    for (String s : new String[] {"", "", "\u8fd4\u56de", "!back", "", ""}) {
                        out.writeUTF(s);
                    }
                });
                return GameServer.reply(request, 0, session, out -> {
                    out.writeUTF("http://127.0.0.1:" + server.getPort() + "/links");
                    out.writeInt(links.size());
                    for (String[] link : links) {
                        out.writeInt(Integer.parseInt(link[0]));
                        out.writeUTF(link[1]);
                        out.writeUTF(link[2]);
                    }
                });
            }
            case "28/14": { // a link card's key: the link is followed and the client fetches it (1/101)
                in.mark(0);
                String url = in.readUTF();
                if (!url.startsWith(linkUrl(""))) {
                    in.reset();
                    return null; // a horse's (28,14)
                }
                followed.computeIfAbsent(hero, h -> new HashSet<>()).add(url);
                GameServer.push(session, 1, 101, out -> {
                    out.writeInt(1);
                    out.writeUTF(url + "&hero=" + hero.id);
                });
                return GameServer.reply(request, 0, session, out -> out.writeInt(-1));
            }
            case "2/58":
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(TOPLISTS.length);
                    for (Object[] list : TOPLISTS) {
                        out.writeUTF((String) list[0]);
                        out.writeInt((Integer) list[1]);
                    }
                });
            case "2/11": { // one page of a toplist: every hero, best first
                int kind = in.readInt(), start = in.readInt(), count = in.readInt();
                List<Hero> heroes = new ArrayList<>();
                for (Account account : server.accounts.values()) {
                    heroes.add(account.hero);
                }
                heroes.sort((a, b) -> kind == 1 ? b.money - a.money : b.level != a.level ? b.level - a.level : b.exp - a.exp);
                List<Hero> page = heroes.subList(Math.min(start, heroes.size()), Math.min(start + count, heroes.size()));
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(heroes.size());
                    out.writeInt(page.size());
                    for (Hero h : page) {
                        GameServer.writeRole0(out, h);
                        out.writeInt(h.level);
                        out.writeUTF(kind == 1 ? Integer.toString(h.money) : "");
                    }
                });
            }
            case "2/43": { // the entries of the guide book under an entry
                int parent = in.readInt();
                List<Object[]> entries = new ArrayList<>();
                for (Object[] entry : GUIDE) {
                    if ((Integer) entry[0] == parent) {
                        entries.add(entry);
                    }
                }
                if (entries.isEmpty()) {
                    return GameServer.failure(request, session, "\u6ca1\u6709\u8fd9\u4e00\u9879"); // 没有这一项
                }
                return GameServer.reply(request, 0, session, out -> {
                    out.writeInt(parent);
                    out.writeInt(entries.size());
                    for (Object[] entry : entries) {
                        out.writeInt((Integer) entry[1]);
                        out.writeUTF((String) entry[2]);
                        out.writeUTF((String) entry[3]);
                        out.writeInt((Integer) entry[4]);
                    }
                });
            }
            case "2/44": { // 重新选择角色: the hero is announced again (1/102) on the next request
                in.readInt();
                long now = System.currentTimeMillis();
                if (now - lastReselect.getOrDefault(hero, 0L) < RESELECT_PAUSE) {
                    return GameServer.failure(request, session, "\u8bf7\u7a0d\u540e\u518d\u9009\u62e9\u89d2\u8272"); // 请稍后再选择角色
                }
                lastReselect.put(hero, now);
                session.entered = false;
                return GameServer.reply(request, 0, session, out -> { });
            }
            case "2/9": // 返回主菜单: the hero leaves the game
                session.entered = false;
                return GameServer.reply(request, 0, session, out -> { });
            default:
                return null;
        }
    }
}
