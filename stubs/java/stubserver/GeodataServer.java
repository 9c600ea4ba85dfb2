// Stand-in for the geodata server, which can't be had here: a small HTTP server on 127.0.0.1 that
// speaks the protocol the library's TileLoaderRemote reads (shared design notes, FORMAT.md §1-§4,
// variant B: a root plus leaf tiles). On each request it reads stubs/data/<db>.txt and encodes its
// features into tiles; no reply is stored.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class GeodataServer {
    /** Coordinates are stored in units of 1/200000 degree. */
    static final int UNITS = 200000;
    static final int ROOT_LEVEL = 16;
    static final int LEAF_LEVEL = 15;
    static final int SCHEMA = -24, INDEX_TREE = -23, NOT_FOUND = 999997;
    /** Builtin type ids of FORMAT.md §3.2 for the attribute types of the data files. */
    static final Map<String, Integer> TYPES = Map.of("int", -1, "short", -3, "byte", -5, "string", -15,
            "outline", 12, "point", 0, "path", 1, "ring", 2);
    /** Classes every dataset starts with: name, then attribute:typeIndex[:kind] (kind 1 = reference). */
    static final String[] BASE = {
        "Coord2 x:-1 y:-1", "Coord2Path end:-14 point:0", "Coord2Ring end:-14 point:0", "Int2 a:-1 b:-1",
        "LevelInfo classId:-3 maxLevel:-5", "LevelInfoArray end:-14 item:4",
        "SubtileInfo child:-1 corners:1 maxLevel:-5", "DatasetInfoItem value:-1",
        "DatasetInfo rootLevel:-3 dimension:-3 resolutionNumerator:3 resolutionDenominator:3 longName:-15 classMaxLevels:5",
        "Link path:1", "LinkRefArray end:-14 item:9:1", "Ring links:10", "RingRefArray end:-14 item:11:1"};
    static final int SUBTILE_INFO = 6, INFO_ITEM = 7, DATASET_INFO = 8, LINK = 9, RING = 11;

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final AtomicInteger handles = new AtomicInteger();

    private GeodataServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ravegeo/RaveGeoServer2_0/", this::handle);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "geodata-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static GeodataServer start(int port, String dataDir) throws IOException {
        return new GeodataServer(port, new File(dataDir));
    }

    public static void main(String[] args) throws IOException {
        GeodataServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/data");
        System.out.println(server.getUrl());
    }

    /** The base URL: the host part of MapFactory's two data URLs. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Requests received so far by endpoint name, e.g. "DatabaseClose". */
    public int getRequestCount(String endpoint) {
        AtomicInteger n = requests.get(endpoint);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            requests.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
            String query = "POST".equals(ex.getRequestMethod())
                    ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) : ex.getRequestURI().getRawQuery();
            Map<String, String> q = new HashMap<>();
            for (String p : (query == null ? "" : query).split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) q.put(p.substring(0, eq), p.substring(eq + 1));
            }
            byte[] reply;
            switch (name) {
                case "DatabaseOpen": reply = databaseOpen(q.get("db"), q.get("key")); break;
                case "DatabaseClose": reply = new byte[0]; break;
                case "DatasetOpen": reply = datasetOpen(q.get("handle"), q.get("ds")); break;
                case "DatasetRead": reply = datasetRead(q.get("handle"), q.get("ds"), q.getOrDefault("tileinfo", "")); break;
                default: ex.sendResponseHeaders(404, -1); return;
            }
            ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Data load(String db) throws IOException {
        File file = new File(dataDir, db + ".txt");
        return db.matches("[A-Za-z0-9_]+") && file.isFile() ? new Data(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : null;
    }

    // Reply lines: status, handle, dataset list, detail lines, "<EOM>". The handle names the db.
    private byte[] databaseOpen(String db, String key) throws IOException {
        Data data = db == null ? null : load(db);
        String reply;
        if (data == null) {
            reply = "Failed\n-\n\nno database " + db + "\n";
        } else if (!data.keys.contains(key)) {
            reply = "AccessDenied\n-\n\nkey not accepted\n";
        } else {
            reply = "OK\n" + db + "-" + handles.incrementAndGet() + "\n" + String.join(",", data.datasets.keySet()) + "\n";
        }
        return (reply + "<EOM>\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private Dataset dataset(String handle, String ds) throws IOException {
        Data data = handle == null || handle.indexOf('-') < 0 ? null : load(handle.substring(0, handle.lastIndexOf('-')));
        return data == null ? null : data.datasets.get(ds);
    }

    // A 10-byte record header (payload size, 3 bytes, then tileX, 3 bytes, then tileY, 4 bytes,
    // all little-endian) and the payload: the dataset header block and the root node.
    private byte[] datasetOpen(String handle, String ds) throws IOException {
        Dataset d = dataset(handle, ds);
        if (d == null) return record(NOT_FOUND, 0, 0, new byte[0]);
        Bits head = new Bits();
        head.bits(0x65766172, 32).bits(0x02000000, 32).bits(4, 16).bits(0, 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.block());
        out.writeBytes(d.root());
        return record(out.size(), 0, 0, out.toByteArray());
    }

    // Every tile of tileinfo (7 numbers each, tileX and tileY last) as a leaf record.
    private byte[] datasetRead(String handle, String ds, String tileinfo) throws IOException {
        Dataset d = dataset(handle, ds);
        if (d == null) return record(NOT_FOUND, 0, 0, new byte[0]);
        String[] t = tileinfo.split("[+ ]");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 6 < t.length; i += 7) {
            int x = Integer.parseInt(t[i + 5]), y = Integer.parseInt(t[i + 6]);
            byte[] tile = d.node(d.features(x, y), null);
            out.writeBytes(record(tile.length, x, y, tile));
        }
        return out.toByteArray();
    }

    static byte[] record(int tag, int x, int y, byte[] payload) {
        byte[] r = new byte[10 + payload.length];
        for (int i = 0; i < 3; i++) { r[i] = (byte) (tag >> 8 * i); r[3 + i] = (byte) (x >> 8 * i); }
        for (int i = 0; i < 4; i++) r[6 + i] = (byte) (y >> 8 * i);
        System.arraycopy(payload, 0, r, 10, payload.length);
        return r;
    }

    /** A data file: accepted keys, the leaf grid, and per dataset its classes and features. */
    static final class Data {
        final List<String> keys = new ArrayList<>();
        final Map<String, Dataset> datasets = new LinkedHashMap<>();
        final int[] grid = new int[6];

        Data(List<String> lines) {
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] w = line.split("\\s+");
                if (w[0].equals("key")) {
                    keys.add(w.length > 1 ? w[1] : "");
                } else if (w[0].equals("grid")) {
                    for (int i = 0; i < 6; i++) grid[i] = i < 4 ? units(w[i + 1]) : Integer.parseInt(w[i + 1]);
                } else if (w[0].equals("class")) {
                    datasets.computeIfAbsent(w[1], n -> new Dataset(n, grid)).classes.put(w[2], new Cls(w));
                } else {
                    String[] part = line.split("\\|");
                    String[] dc = part[0].trim().split("\\s+");
                    Dataset d = datasets.get(dc[0]);
                    Cls c = d == null ? null : d.classes.get(dc[1]);
                    if (c == null) throw new IllegalArgumentException("feature of an undeclared class: " + line);
                    c.features.add(new Feature(part[1], part[2], grid));
                }
            }
        }
    }

    static int units(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees) * UNITS);
    }

    /** A feature class: geometry kind and attributes (name, type), in slot order, geometry last. */
    static final class Cls {
        final String name;
        final List<String[]> attrs = new ArrayList<>();
        final List<Feature> features = new ArrayList<>();

        Cls(String[] w) {
            name = w[2];
            for (int i = 4; i < w.length; i++) attrs.add(w[i].split(":"));
            attrs.add(new String[]{w[3].equals("point") ? "position" : w[3], w[3]});
        }
    }

    static final class Feature {
        final Map<String, String> values = new HashMap<>();
        final int[] x, y;
        final int tileX, tileY;
        final int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

        // A feature that fits in one grid cell goes to the leaf of the cell holding its centre
        // (tileX, tileY = column, row); any other goes to the root (tileX -1).
        Feature(String attrs, String coords, int[] g) {
            for (String a : attrs.split(";")) {
                int eq = a.indexOf('=');
                if (eq > 0) values.put(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
            }
            String[] pts = coords.trim().split("\\s*,\\s*");
            x = new int[pts.length];
            y = new int[pts.length];
            for (int i = 0; i < pts.length; i++) {
                String[] p = pts[i].split("\\s+");
                x[i] = units(p[0]);
                y[i] = units(p[1]);
                Dataset.grow(box, new int[]{x[i], y[i], x[i], y[i]});
            }
            int w = g[4] == 0 ? 0 : (g[2] - g[0]) / g[4], h = g[5] == 0 ? 0 : (g[3] - g[1]) / g[5];
            int cx = (box[0] + box[2]) / 2 - g[0], cy = (box[1] + box[3]) / 2 - g[1];
            boolean leaf = box[2] - box[0] <= w && box[3] - box[1] <= h && cx >= 0 && cy >= 0 && cx < w * g[4] && cy < h * g[5];
            tileX = leaf ? cx / w : -1;
            tileY = leaf ? cy / h : -1;
        }
    }

    /** One dataset: encodes its root node and its leaf tiles. */
    static final class Dataset {
        final String name;
        final int[] grid;
        final Map<String, Cls> classes = new LinkedHashMap<>();

        Dataset(String name, int[] grid) {
            this.name = name;
            this.grid = grid;
        }

        // Root entries: schema, DatasetInfo, DatasetInfoItem (bounds), SubtileInfo, the root's
        // features, then the index tree of the leaves.
        byte[] root() {
            List<Table> entries = new ArrayList<>();
            Table schema = new Table(SCHEMA, 11);
            List<String> defs = new ArrayList<>(List.of(BASE));
            for (Cls c : classes.values()) {
                StringBuilder def = new StringBuilder(c.name);
                for (String[] a : c.attrs) def.append(' ').append(a[0]).append(':').append(TYPES.get(a[1]));
                defs.add(def.toString());
            }
            for (String def : defs) {
                String[] w = def.split(" ");
                schema.str(0, w[0]).add(2, 0);
                for (int i = 1; i < w.length; i++) {
                    String[] a = w[i].split(":");
                    schema.str(4, a[0]).add(6, Integer.parseInt(a[1])).add(7, a.length > 2 ? Integer.parseInt(a[2]) : 0);
                }
                schema.end(3).end(8);
            }
            entries.add(schema);
            Table info = new Table(DATASET_INFO, 11);
            entries.add(info.add(0, ROOT_LEVEL).add(1, 2).add(2, 1).add(3, 1).add(4, UNITS).add(5, UNITS).str(6, name).end(8));
            int[] bounds = {grid[0], grid[1], grid[2], grid[3]};
            TreeSet<Long> leaves = new TreeSet<>();
            for (Cls c : classes.values()) {
                for (Feature f : c.features) {
                    grow(bounds, f.box);
                    if (f.tileX >= 0) leaves.add((long) f.tileX << 32 | f.tileY);
                }
            }
            entries.add(new Table(INFO_ITEM, 1).add(0, bounds[0]).add(0, bounds[2]).add(0, bounds[1]).add(0, bounds[3]).add(0, 0));
            Table subtiles = new Table(SUBTILE_INFO, 5), tree = new Table(INDEX_TREE, 2);
            int child = 0;
            for (long leaf : leaves) {
                int tx = (int) (leaf >> 32), ty = (int) leaf;
                int w = (grid[2] - grid[0]) / grid[4], h = (grid[3] - grid[1]) / grid[5];
                int[] box = {grid[0] + tx * w, grid[1] + ty * h, grid[0] + (tx + 1) * w, grid[1] + (ty + 1) * h};
                for (Cls c : classes.values()) {
                    for (Feature f : c.features) if (f.tileX == tx && f.tileY == ty) grow(box, f.box);
                }
                subtiles.add(0, ++child).add(2, box[0]).add(3, box[1]).add(2, box[2]).add(3, box[3]).end(1).add(4, LEAF_LEVEL);
                tree.add(0, tx).add(1, ty);
            }
            if (child > 0) entries.add(subtiles);
            entries.addAll(features(-1, -1));
            return node(entries, child > 0 ? tree : null);
        }

        /** Slots of an attribute type: a number takes 1, a string, point or outline 2, a path or ring 3. */
        static int width(String type) {
            return type.matches("int|short|byte") ? 1 : type.matches("path|ring") ? 3 : 2;
        }

        static void grow(int[] box, int[] other) {
            box[0] = Math.min(box[0], other[0]); box[1] = Math.min(box[1], other[1]);
            box[2] = Math.max(box[2], other[2]); box[3] = Math.max(box[3], other[3]);
        }

        // The feature tables of one node, one row per feature. An "outline" attribute refers to
        // one Ring row, whose links refer to two Link rows that together trace the feature's ring.
        List<Table> features(int tileX, int tileY) {
            List<Table> tables = new ArrayList<>();
            Table links = new Table(LINK, 3), rings = new Table(RING, 2);
            int id = BASE.length;
            for (Cls c : classes.values()) {
                int slots = 0;
                for (String[] a : c.attrs) slots += width(a[1]);
                Table t = new Table(id++, slots);
                for (Feature f : c.features) {
                    if (f.tileX != tileX || f.tileY != tileY) continue;
                    int col = 0;
                    for (String[] a : c.attrs) {
                        String v = f.values.getOrDefault(a[0], "");
                        switch (a[1]) {
                            case "string": t.str(col, v); break;
                            case "point": t.add(col, f.x[0]).add(col + 1, f.y[0]); break;
                            case "path": case "ring": t.points(col, f.x, f.y, 0, f.x.length); break;
                            case "outline":
                                int n = f.x.length, half = n / 2;
                                links.points(0, f.x, f.y, 0, half + 1).points(0, f.x, f.y, half, n - half + 1).rows += 2;
                                rings.add(1, links.rows - 1).add(1, links.rows).end(0).rows++;
                                t.add(col + 1, rings.rows).end(col);
                                break;
                            default: t.add(col, v.isEmpty() ? 0 : Integer.parseInt(v));
                        }
                        col += width(a[1]);
                    }
                    t.rows++;
                }
                if (t.rows > 0) tables.add(t);
            }
            if (rings.rows > 0) tables.addAll(0, List.of(links, rings));
            return tables;
        }

        // A node: a 6-byte block (0, size of the cluster table, 0), the cluster table (class id
        // and block size of each entry), then the entry blocks, the index tree last.
        byte[] node(List<Table> entries, Table tree) {
            if (tree != null) entries.add(tree);
            Table cluster = new Table(0, 2);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Table e : entries) {
                byte[] b = e.encode();
                cluster.add(0, e.classId).add(1, b.length);
                body.writeBytes(b);
            }
            byte[] table = cluster.encode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new Bits().bits(0, 16).bits(table.length, 16).bits(0, 16).block());
            out.writeBytes(table);
            out.writeBytes(body.toByteArray());
            return out.toByteArray();
        }
    }

    /** One entry: a column of ints per slot of its class. */
    static final class Table {
        final int classId;
        final int[][] cols;
        final int[] sizes;
        int rows;

        Table(int classId, int slots) {
            this.classId = classId;
            cols = new int[slots][16];
            sizes = new int[slots];
        }

        Table add(int col, int v) {
            if (sizes[col] == cols[col].length) cols[col] = java.util.Arrays.copyOf(cols[col], sizes[col] * 2);
            cols[col][sizes[col]++] = v;
            return this;
        }

        /** Appends the cumulative end of the items in the next column. */
        Table end(int col) {
            return add(col, sizes[col + 1]);
        }

        /** An inline string: its chars in the next column, then its end. */
        Table str(int col, String s) {
            for (char c : s.toCharArray()) add(col + 1, c);
            return end(col);
        }

        /** A point array: x and y in the next two columns, then its end. */
        Table points(int col, int[] x, int[] y, int from, int count) {
            for (int i = from; i < from + count; i++) add(col + 1, x[i % x.length]).add(col + 2, y[i % y.length]);
            return end(col);
        }

        // "00", then per column: count (Golomb, k=8) and, unless empty, frame header 3 (raw
        // values) with width 32 (Golomb, k=3) and each value as 32 bits.
        byte[] encode() {
            Bits b = new Bits().bits(0, 2);
            for (int c = 0; c < cols.length; c++) {
                b.golomb(sizes[c], 8);
                if (sizes[c] == 0) continue;
                b.bits(3, 7).golomb(32, 3);
                for (int i = 0; i < sizes[c]; i++) b.bits(cols[c][i], 32);
            }
            return b.block();
        }
    }

    /** Bits written most significant first, packed into a block as BitBuffer reads it. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, count;

        Bits bits(int v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                cur = cur << 1 | (v >>> i & 1);
                if (++count == 8) { out.write(cur); cur = 0; count = 0; }
            }
            return this;
        }

        /** Unsigned Golomb code with parameter k, as BitReader.readUnsignedGolomb decodes it. */
        Bits golomb(int v, int k) {
            if (v < 1 << k) return bits(0, 1).bits(v, k);
            int n = 32 - Integer.numberOfLeadingZeros(v);
            for (int i = 0; i < n - k; i++) bits(1, 1);
            return bits(0, 1).bits(v, n - 1);
        }

        // Every 4-byte group but the last is stored little-endian; the last group (1-4 bytes)
        // stays in order.
        byte[] block() {
            if (count > 0) bits(0, 8 - count);
            byte[] s = out.size() == 0 ? new byte[1] : out.toByteArray();
            for (int g = 0; g < (s.length - 1) / 4; g++) {
                for (int i = 0; i < 2; i++) {
                    byte t = s[4 * g + i];
                    s[4 * g + i] = s[4 * g + 3 - i];
                    s[4 * g + 3 - i] = t;
                }
            }
            return s;
        }
    }
}
