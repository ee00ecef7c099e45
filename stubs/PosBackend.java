/*
 * Stand-in for the restaurant POS REST backend that API.Api talks to. The real server is not
 * available, so this small replacement serves the same routes with the same JSON keys, keeping
 * its state in memory, seeded from stubs/data.json.
 *
 * Start it from the repository root:  mvn -q test-compile exec:java  [-Dexec.args="PORT [DATA_FILE]"]
 * It listens on 127.0.0.1:8000 unless another port is given.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class PosBackend {

    private static final int PAGE_SIZE = 20;
    private static JSONObject data;
    private static final JSONArray orders = new JSONArray();
    private static final JSONArray drawer = new JSONArray();
    private static final Map<String, JSONObject> tokens = new HashMap<>();
    private static int lastInvoice = 1000;
    private static String base;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        data = (JSONObject) new JSONParser().parse(Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/data.json")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PosBackend::handle);
        server.start();
        System.out.println("POS backend stand-in listening on http://127.0.0.1:" + port);
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : (JSONObject) new JSONParser().parse(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Token ", "");
            base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), body, token);
        } catch (Refused ex) {
            status = ex.status;
            answer = detail(ex.getMessage());
        } catch (Exception ex) {
            status = 500;
            answer = detail(ex.toString());
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object route(String method, String path, Map<String, String> q, JSONObject body, String token) {
        if (method.equals("POST") && path.equals("/api/auth/token/")) {
            return login(body);
        }
        if (path.equals("/api/setting/")) {
            JSONObject business = (JSONObject) data.get("business");
            return object("business_name", business.get("name"), "logo", text(business, "logo").isEmpty() ? "" : base + business.get("logo"));
        }
        if (path.equals("/media/logo.png")) {
            try {
                return Files.readAllBytes(Path.of("stubs/logo.png"));
            } catch (IOException ex) {
                throw new Refused(404, "Not found.");
            }
        }
        JSONObject user = tokens.get(token);
        if (user == null) {
            throw new Refused(401, "Authentication credentials were not provided.");
        }
        switch (method + " " + path) {
            case "POST /api/auth/supervisor/":
                return object("detail", "Authorized by " + staff(body, "supervisor").get("name"));
            case "POST /api/user/generate-code/":
                return generateCode(user, token);
            case "POST /api/shift/start/":
                return shift(user, true);
            case "POST /api/shift/end/":
                return shift(user, false);
            case "POST /api/drawer/":
                return drawer(body);
            case "GET /api/drawer/balance/":
                return object("terminal", q.get("terminal"), "balance", money(balance(q.get("terminal"))));
            case "GET /api/table/":
                return places("tables", "table");
            case "GET /api/booking/":
                return places("rooms", "room");
            case "GET /api/order/number":
                return object("invoice_number", String.valueOf(++lastInvoice));
            case "POST /api/order/create-order/":
                return createOrder(body);
            case "GET /counter/api/list/":
                return list("counters");
            case "GET /kitchen/api/list/":
                return list("kitchens");
            case "GET /api/product/search/":
                return searchProducts(q.getOrDefault("q", ""));
            case "GET /api/payment-method/":
                return list("payment_methods");
            case "GET /api/terminal/list/":
                return list("terminals");
            case "GET /api/sale-point/":
                return salePoints();
            case "GET /api/sale-point/points/":
                return points();
            case "GET /api/customer/":
                return list("customers");
            case "GET /api/user/waiter/":
                return waiters();
            case "GET /api/discount/":
                return list("discounts");
            case "GET /api/attribute/":
                return attributes();
            case "GET /api/order/search/orders/":
                return restaurantOrders(q);
            case "GET /api/order/search/menu/orders/":
                return searchOrders(q, false);
            case "GET /api/credit/":
                return searchOrders(q, true);
            case "GET /api/sale/totals/":
                return saleTotals(q.get("date"));
            case "GET /api/sale/margin/":
                return margin(q.get("date"));
            case "GET /api/sale/discount/":
                return discountReport(q.get("date"), q.get("discount"));
            case "GET /api/sale/user/totals/":
                return userTotals(q.get("date"), q.get("user"));
            default:
        }
        Matcher m = Pattern.compile("/api/(table|booking)/(\\d+)/orders/").matcher(path);
        if (m.matches()) {
            String place = m.group(1).equals("table") ? "table" : "room";
            return method.equals("DELETE") ? cancelOrders(body) : placeOrders(place, m.group(2), q.get("q"));
        }
        m = Pattern.compile("/api/order/(update-order|delete-order|ready-collect)/(\\w*)/?").matcher(path);
        if (m.matches()) {
            JSONObject order = order(m.group(2).isEmpty() ? text(body, "invoice_number") : m.group(2));
            if (method.equals("DELETE") || m.group(1).equals("delete-order")) {
                order.put("status", "cancelled");
                return orderJson(order);
            }
            return m.group(1).equals("ready-collect") ? readyCollect(order, body) : updateOrder(order, body);
        }
        m = Pattern.compile("/(mpesa|visa)/transactions/api/(create/)?").matcher(path);
        if (m.matches()) {
            return m.group(2) == null ? transactions(m.group(1), q.getOrDefault("q", "")) : createTransaction(m.group(1), body);
        }
        m = Pattern.compile("/api/category/(\\d+)/products/").matcher(path);
        if (m.matches()) {
            return categoryProducts(m.group(1), Integer.parseInt(q.getOrDefault("page", "1")));
        }
        m = Pattern.compile("/api/category/business-type/(\\w+)/").matcher(path);
        if (m.matches()) {
            return categories(m.group(1));
        }
        m = Pattern.compile("/api/sale/attribute/(\\d+)/").matcher(path);
        if (m.matches()) {
            return attributeSales(find("attributes", "id", m.group(1)), q.get("date"));
        }
        throw new Refused(404, "Not found.");
    }

    // ---------------------------------------------------------------- users

    private static JSONObject login(JSONObject body) {
        JSONObject user = find("users", "code", text(body, "code"));
        if (user == null) {
            throw new Refused(400, "Invalid code, please try again");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return userJson(user, token);
    }

    private static JSONObject userJson(JSONObject user, String token) {
        return object("user_id", user.get("id"), "name", user.get("name"), "username", user.get("username"), "email", user.get("email"),
                "code", user.get("code"), "position", user.get("position"), "permissions", user.get("permissions"),
                "is_new_code", user.get("is_new_code"), "is_started_shift", user.get("is_started_shift"), "token", token);
    }

    private static JSONObject generateCode(JSONObject user, String token) {
        Random random = new Random();
        String code;
        do {
            code = String.valueOf(1000 + random.nextInt(9000));
        } while (find("users", "code", code) != null);
        user.put("code", code);
        user.put("is_new_code", false);
        return userJson(user, token);
    }

    // a member of staff named by email, with password (or code) and the permission asked for
    private static JSONObject staff(JSONObject body, String permission) {
        JSONObject user = find("users", "email", text(body, "email"));
        String secret = text(body, "password");
        if (user == null || !(secret.equals(text(user, "password")) || secret.equals(text(user, "code")))) {
            throw new Refused(400, "Wrong email or password");
        }
        if (!("," + text(user, "permissions") + ",").contains("," + permission + ",")) {
            throw new Refused(403, user.get("name") + " is not allowed to do this");
        }
        return user;
    }

    private static JSONObject shift(JSONObject user, boolean start) {
        if (Boolean.TRUE.equals(user.get("is_started_shift")) == start) {
            throw new Refused(400, start ? "The shift has already started" : "No shift is running");
        }
        user.put("is_started_shift", start);
        return object("is_started_shift", start);
    }

    private static JSONArray waiters() {
        JSONArray waiters = new JSONArray();
        for (Object o : list("users")) {
            JSONObject user = (JSONObject) o;
            waiters.add(object("user_id", user.get("id"), "name", user.get("name"), "email", user.get("email"),
                    "position", user.get("position"), "permissions", user.get("permissions")));
        }
        return waiters;
    }

    // ---------------------------------------------------------------- cash drawer

    private static JSONObject drawer(JSONObject body) {
        String type = text(body, "trans_type");
        JSONObject manager = staff(body, type + "_drawer_amount");
        double amount = num(body.get("amount"));
        String terminal = text(body, "terminal");
        if (type.equals("withdraw") && amount > balance(terminal)) {
            throw new Refused(400, "The drawer holds only " + money(balance(terminal)));
        }
        drawer.add(object("terminal", terminal, "amount", type.equals("withdraw") ? -amount : amount, "manager", manager.get("id"),
                "user", body.get("User"), "note", body.get("note"), "time", now()));
        return object("terminal", terminal, "balance", money(balance(terminal)));
    }

    // deposits less withdrawals, plus the cash taken on this terminal's orders
    private static double balance(String terminal) {
        double balance = 0;
        for (Object o : drawer) {
            if (text((JSONObject) o, "terminal").equals(terminal)) {
                balance += num(((JSONObject) o).get("amount"));
            }
        }
        String cash = text(find("payment_methods", "name", "CASH"), "id");
        for (Object o : orders) {
            JSONObject order = (JSONObject) o;
            if (text(order, "terminal").equals(terminal) && !text(order, "status").equals("cancelled")) {
                balance += paid(order, cash);
            }
        }
        return balance;
    }

    // ---------------------------------------------------------------- tables, rooms, orders

    private static JSONArray places(String key, String place) {
        JSONArray places = new JSONArray();
        String path = place.equals("table") ? "/api/table/" : "/api/booking/";
        for (Object o : list(key)) {
            JSONObject p = (JSONObject) o;
            int pending = 0;
            for (Object order : orders) {
                if (text((JSONObject) order, place).equals(text(p, "id")) && text((JSONObject) order, "status").equals("payment-pending")) {
                    pending++;
                }
            }
            String url = base + path + p.get("id") + "/orders/";
            places.add(place.equals("table")
                    ? object("id", p.get("id"), "name", p.get("name"), "orders_url", url, "new_orders", pending)
                    : object("room_id", p.get("id"), "room_name", p.get("name"), "orders_url", url, "new_orders", pending));
        }
        return places;
    }

    private static JSONArray placeOrders(String place, String id, String status) {
        JSONArray found = new JSONArray();
        for (Object o : orders) {
            JSONObject order = (JSONObject) o;
            if (text(order, place).equals(id) && (status == null || text(order, "status").equals(status))) {
                found.add(orderJson(order));
            }
        }
        return found;
    }

    private static JSONArray cancelOrders(JSONObject body) {
        JSONArray cancelled = new JSONArray();
        for (Object invoice : (JSONArray) body.getOrDefault("old_orders", new JSONArray())) {
            JSONObject order = order(String.valueOf(invoice));
            order.put("status", "cancelled");
            cancelled.add(orderJson(order));
        }
        return cancelled;
    }

    private static JSONObject order(String invoice) {
        for (Object o : orders) {
            if (text((JSONObject) o, "invoice_number").equals(invoice)) {
                return (JSONObject) o;
            }
        }
        throw new Refused(404, "Order " + invoice + " not found");
    }

    private static JSONObject createOrder(JSONObject body) {
        String invoice = text(body, "invoice_number").isEmpty() ? String.valueOf(++lastInvoice) : text(body, "invoice_number");
        for (Object o : orders) {
            if (text((JSONObject) o, "invoice_number").equals(invoice)) {
                throw new Refused(400, "Order " + invoice + " already exists");
            }
        }
        JSONObject order = object("invoice_number", invoice, "created", now());
        save(order, body);
        orders.add(order);
        return orderJson(order);
    }

    private static JSONObject updateOrder(JSONObject order, JSONObject body) {
        if (text(order, "status").equals("cancelled")) {
            throw new Refused(400, "Order " + order.get("invoice_number") + " was cancelled");
        }
        save(order, body);
        return orderJson(order);
    }

    private static void save(JSONObject order, JSONObject body) {
        String invoice = text(order, "invoice_number");
        for (String kind : new String[]{"mpesa", "visa"}) {
            for (Object id : (JSONArray) body.getOrDefault(kind + "Ids", new JSONArray())) {
                JSONObject transaction = find(kind, "id", String.valueOf(id));
                if (transaction == null || !text(transaction, "order").isEmpty() && !text(transaction, "order").equals(invoice)) {
                    throw new Refused(400, "Transaction " + id + " is unknown or already used");
                }
            }
        }
        for (String kind : new String[]{"mpesa", "visa"}) {
            for (Object id : (JSONArray) body.getOrDefault(kind + "Ids", new JSONArray())) {
                find(kind, "id", String.valueOf(id)).put("order", invoice);
            }
        }
        order.putIfAbsent("waiter", body.get("waiter"));
        for (String key : new String[]{"ordered_items", "table", "room", "terminal", "point", "status", "discount_amount",
                "amount_paid", "balance", "payment_data", "customer", "customer_name", "due_date"}) {
            if (body.get(key) != null && !body.get(key).equals("")) {
                order.put(key, body.get(key));
            }
        }
        double net = 0;
        double tax = 0;
        for (Object o : (JSONArray) order.get("ordered_items")) {
            double line = line((JSONObject) o);
            double rate = num(product(text((JSONObject) o, "sku")).get("tax"));
            net += line;
            tax += line * rate / (100 + rate);
        }
        order.put("total_net", money(net - num(order.get("discount_amount"))));
        order.put("total_tax", money(tax));
        for (Object old : (JSONArray) body.getOrDefault("old_orders", new JSONArray())) {
            if (!String.valueOf(old).equals(invoice)) {
                order(String.valueOf(old)).put("status", "cancelled");
            }
        }
    }

    private static JSONObject readyCollect(JSONObject order, JSONObject body) {
        for (Object sent : (JSONArray) body.getOrDefault("ordered_items", new JSONArray())) {
            for (Object kept : (JSONArray) order.get("ordered_items")) {
                if (text((JSONObject) kept, "sku").equals(text((JSONObject) sent, "sku"))) {
                    ((JSONObject) kept).put("ready", ((JSONObject) sent).get("ready"));
                    ((JSONObject) kept).put("collected", ((JSONObject) sent).get("collected"));
                }
            }
        }
        return orderJson(order);
    }

    private static JSONObject orderJson(JSONObject order) {
        JSONObject json = new JSONObject(order);
        JSONArray items = new JSONArray();
        for (Object o : (JSONArray) order.get("ordered_items")) {
            JSONObject item = new JSONObject((JSONObject) o);
            JSONObject product = product(text(item, "sku"));
            item.put("id", product.get("id"));
            item.put("tax", product.get("tax"));
            item.put("discount", 0);
            item.put("available_stock", product.get("stock"));
            item.put("transferred_qty", product.get("stock"));
            item.put("discounts", discountsOf(text(item, "sku")));
            for (String point : new String[]{"counter", "kitchen"}) {
                if (item.get(point) != null) {
                    item.put(point, find(point + "s", "id", text(item, point)));
                }
            }
            items.add(item);
        }
        json.put("ordered_items", items);
        json.put("user", text(order, "waiter"));
        json.put("table", placeName(order));
        String invoice = text(order, "invoice_number");
        json.put("update_url", base + "/api/order/update-order/" + invoice + "/");
        json.put("delete_url", base + "/api/order/delete-order/" + invoice + "/");
        json.put("ready_collect_url", base + "/api/order/ready-collect/" + invoice + "/");
        return json;
    }

    // searched orders show who served them (Order.fromSearchJSON reads "user" as served_by)
    private static JSONObject searchJson(JSONObject order) {
        JSONObject json = orderJson(order);
        json.put("user", text(find("users", "id", text(order, "waiter")), "name"));
        return json;
    }

    private static String placeName(JSONObject order) {
        if (!text(order, "table").isEmpty()) {
            return text(find("tables", "id", text(order, "table")), "name");
        }
        return text(order, "room").isEmpty() ? null : text(find("rooms", "id", text(order, "room")), "name");
    }

    // ---------------------------------------------------------------- order searches

    private static boolean matches(JSONObject order, Map<String, String> q) {
        String needle = q.getOrDefault("q", "").toLowerCase();
        String place = placeName(order) == null ? "Take Away" : placeName(order);
        String haystack = (text(order, "invoice_number") + " " + place + " " + text(order, "customer_name")).toLowerCase();
        return haystack.contains(needle) && (q.get("user") == null || q.get("user").equals(text(order, "waiter")));
    }

    private static JSONArray searchOrders(Map<String, String> q, boolean credits) {
        JSONArray found = new JSONArray();
        for (Object o : orders) {
            JSONObject order = (JSONObject) o;
            String status = text(order, "status");
            if (matches(order, q) && (credits ? status.equals("credited") : !status.equals("credited") && !status.equals("cancelled"))) {
                found.add(searchJson(order));
            }
        }
        return found;
    }

    // orders holding items of one counter or kitchen, by the preparation status of those items
    private static JSONArray restaurantOrders(Map<String, String> q) {
        String point = q.getOrDefault("point", "");
        String status = q.getOrDefault("status", "");
        JSONArray found = new JSONArray();
        for (Object o : orders) {
            JSONObject order = (JSONObject) o;
            boolean any = false, allReady = true, allCollected = true;
            for (Object i : (JSONArray) order.get("ordered_items")) {
                JSONObject item = (JSONObject) i;
                if (point.isEmpty() || text(item, point).equals(q.get("counter"))) {
                    any = true;
                    allReady &= Boolean.parseBoolean(text(item, "ready"));
                    allCollected &= Boolean.parseBoolean(text(item, "collected"));
                }
            }
            boolean wanted = status.equals("not ready") ? !allReady : status.equals("ready") ? allReady && !allCollected
                    : status.equals("not collected") ? !allCollected : !status.equals("collected") || allCollected;
            if (any && wanted && matches(order, q) && !text(order, "status").equals("cancelled")) {
                found.add(searchJson(order));
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- catalogue

    private static JSONObject product(String sku) {
        return find("products", "sku", sku);
    }

    private static JSONObject productJson(JSONObject p) {
        JSONObject json = object("id", p.get("id"), "sku", p.get("sku"), "product_name", p.get("name"),
                "product_category", find("categories", "id", text(p, "category")).get("name"), "unit_cost", p.get("price"),
                "unit_purchase", p.get("purchase"), "tax", p.get("tax"), "discount", 0, "quantity", p.get("stock"),
                "available_stock", p.get("stock"), "transferred_qty", p.get("stock"), "discounts", discountsOf(text(p, "sku")));
        for (String point : new String[]{"counter", "kitchen"}) {
            if (p.get(point) != null) {
                json.put(point, find(point + "s", "id", text(p, point)));
            }
        }
        return json;
    }

    private static JSONArray discountsOf(String sku) {
        JSONArray found = new JSONArray();
        for (Object d : list("discounts")) {
            if (((JSONArray) ((JSONObject) d).get("products")).contains(sku)) {
                found.add(d);
            }
        }
        return found;
    }

    private static JSONArray categories(String businessType) {
        JSONArray found = new JSONArray();
        for (Object o : list("categories")) {
            JSONObject category = (JSONObject) o;
            if (text(category, "business_type").equalsIgnoreCase(businessType)) {
                found.add(object("id", category.get("id"), "name", category.get("name"), "total_products", inCategory(text(category, "id")).size(),
                        "product_variants_url", base + "/api/category/" + category.get("id") + "/products/"));
            }
        }
        return found;
    }

    private static JSONArray inCategory(String categoryId) {
        JSONArray found = new JSONArray();
        for (Object p : list("products")) {
            if (text((JSONObject) p, "category").equals(categoryId)) {
                found.add(productJson((JSONObject) p));
            }
        }
        return found;
    }

    private static JSONObject categoryProducts(String categoryId, int page) {
        JSONArray all = inCategory(categoryId);
        JSONArray results = new JSONArray();
        results.addAll(all.subList(Math.min((page - 1) * PAGE_SIZE, all.size()), Math.min(page * PAGE_SIZE, all.size())));
        String url = base + "/api/category/" + categoryId + "/products/?page=";
        return object("count", all.size(), "results", results, "next", page * PAGE_SIZE < all.size() ? url + (page + 1) : null,
                "previous", page > 1 ? url + (page - 1) : null);
    }

    private static JSONArray searchProducts(String needle) {
        JSONArray found = new JSONArray();
        for (Object o : list("products")) {
            JSONObject p = (JSONObject) o;
            if ((text(p, "name") + " " + text(p, "sku")).toLowerCase().contains(needle.toLowerCase())) {
                found.add(productJson(p));
            }
        }
        return found;
    }

    private static JSONArray salePoints() {
        JSONArray found = new JSONArray();
        for (Object o : list("sale_points")) {
            JSONObject point = (JSONObject) o;
            found.add(object("id", point.get("id"), "name", point.get("name"), "orders_url", base + "/api/order/search/orders/",
                    "category_url", base + "/api/category/business-type/" + point.get("name") + "/", "tables_url", base + "/api/table/"));
        }
        return found;
    }

    private static JSONArray points() {
        JSONArray found = new JSONArray();
        for (String point : new String[]{"counter", "kitchen"}) {
            for (Object o : list(point + "s")) {
                found.add(object("id", ((JSONObject) o).get("id"), "name", ((JSONObject) o).get("name"), "point", point));
            }
        }
        return found;
    }

    private static JSONArray attributes() {
        JSONArray found = new JSONArray();
        for (Object o : list("attributes")) {
            JSONObject attribute = (JSONObject) o;
            found.add(object("id", attribute.get("id"), "name", attribute.get("name"), "list_url", base + "/api/sale/attribute/" + attribute.get("id") + "/"));
        }
        return found;
    }

    // ---------------------------------------------------------------- M-Pesa and Visa transactions

    private static JSONArray transactions(String kind, String needle) {
        JSONArray found = new JSONArray();
        for (Object o : list(kind)) {
            JSONObject transaction = (JSONObject) o;
            String haystack = text(transaction, "msisdn") + " " + text(transaction, "trans_id") + " " + text(transaction, "name");
            if (text(transaction, "order").isEmpty() && haystack.toLowerCase().contains(needle.toLowerCase())) {
                found.add(transaction);
            }
        }
        return found;
    }

    private static JSONObject createTransaction(String kind, JSONObject body) {
        if (find(kind, "trans_id", text(body, "trans_id")) != null) {
            throw new Refused(400, "Transaction " + body.get("trans_id") + " is already recorded");
        }
        JSONObject transaction = object("id", list(kind).size() + 1, "msisdn", body.get("msisdn"), "trans_id", body.get("trans_id"),
                "trans_amount", money(num(body.get("trans_amount"))), "name", "OFFLINE", "time", now());
        list(kind).add(transaction);
        return transaction;
    }

    // ---------------------------------------------------------------- reports

    private static JSONArray ordersOf(String date, String status) {
        JSONArray found = new JSONArray();
        for (Object o : orders) {
            if (text((JSONObject) o, "created").startsWith(date) && (status == null || text((JSONObject) o, "status").equals(status))) {
                found.add(o);
            }
        }
        return found;
    }

    private static double sum(JSONArray orders, String key) {
        double total = 0;
        for (Object o : orders) {
            total += num(((JSONObject) o).get(key));
        }
        return total;
    }

    // items of the day's paid orders grouped by one of their keys
    private static Map<String, double[]> soldBy(String date, String key) {
        Map<String, double[]> groups = new LinkedHashMap<>();
        for (Object o : ordersOf(date, "fully-paid")) {
            for (Object i : (JSONArray) ((JSONObject) o).get("ordered_items")) {
                JSONObject item = (JSONObject) i;
                double rate = num(product(text(item, "sku")).get("tax"));
                double[] group = groups.computeIfAbsent(text(item, key), k -> new double[3]);
                group[0] += line(item);
                group[1] += num(item.get("quantity"));
                group[2] += line(item) * rate / (100 + rate);
            }
        }
        return groups;
    }

    private static JSONObject saleTotals(String date) {
        JSONArray results = new JSONArray();
        soldBy(date, "product_name").forEach((name, g) -> results.add(object("product_name", name, "total_cost__sum", money(g[0]),
                "quantity__sum", (long) g[1], "tax", money(g[2]))));
        JSONArray paid = ordersOf(date, "fully-paid");
        JSONArray payments = new JSONArray();
        for (Object o : list("payment_methods")) {
            double value = 0;
            for (Object order : paid) {
                value += paid((JSONObject) order, text((JSONObject) o, "id"));
            }
            payments.add(object("id", ((JSONObject) o).get("id"), "name", ((JSONObject) o).get("name"), "value", money(value)));
        }
        return object("results", results, "total_sales", money(sum(paid, "total_net")), "total_tax", money(sum(paid, "total_tax")), "payments", payments);
    }

    private static JSONObject attributeSales(JSONObject attribute, String date) {
        JSONArray results = new JSONArray();
        soldBy(date, text(attribute, "key")).forEach((value, g) -> results.add(object("attribute_value", value, "sum", money(g[0]), "quantity", (long) g[1])));
        JSONArray paid = ordersOf(date, "fully-paid");
        return object("results", results, "total_sales", money(sum(paid, "total_net")), "total_tax", money(sum(paid, "total_tax")));
    }

    private static JSONObject margin(String date) {
        JSONArray paid = ordersOf(date, "fully-paid");
        double purchases = 0;
        for (Object o : paid) {
            for (Object i : (JSONArray) ((JSONObject) o).get("ordered_items")) {
                purchases += num(((JSONObject) i).get("unit_purchase")) * num(((JSONObject) i).get("quantity"));
            }
        }
        double sales = sum(paid, "total_net");
        return object("total_sales", money(sales), "total_purchases", money(purchases), "total_profit", money(sales - purchases));
    }

    private static JSONObject discountReport(String date, String discountId) {
        Map<String, JSONObject> bySku = new LinkedHashMap<>();
        double total = 0;
        for (Object o : ordersOf(date, "fully-paid")) {
            for (Object i : (JSONArray) ((JSONObject) o).get("ordered_items")) {
                JSONObject item = (JSONObject) i;
                if (text(item, "discount_id").equals(discountId)) {
                    JSONObject row = bySku.computeIfAbsent(text(item, "sku"), sku -> productJson(product(sku)));
                    row.put("discount_quantity", (long) (num(row.get("discount_quantity")) + num(item.get("discount_quantity"))));
                    row.put("discount_total", money(num(row.get("discount_total")) + num(item.get("discount_total"))));
                    total += num(item.get("discount_total"));
                }
            }
        }
        JSONArray results = new JSONArray();
        results.addAll(bySku.values());
        JSONObject discount = find("discounts", "id", discountId);
        return object("results", results, "total", money(total), "description", discount == null ? "" : discount.get("description"));
    }

    private static JSONObject userTotals(String date, String userId) {
        JSONArray complete = new JSONArray(), incomplete = new JSONArray(), cancelled = new JSONArray();
        for (Object o : ordersOf(date, null)) {
            JSONObject order = (JSONObject) o;
            if (text(order, "waiter").equals(userId)) {
                String status = text(order, "status");
                (status.equals("fully-paid") ? complete : status.equals("cancelled") ? cancelled : incomplete).add(searchJson(order));
            }
        }
        double done = sum(complete, "total_net"), open = sum(incomplete, "total_net");
        return object("user", text(find("users", "id", userId), "name"), "complete", complete, "incomplete", incomplete, "cancelled", cancelled,
                "complete_total", money(done), "incomplete_total", money(open), "cancelled_total", money(sum(cancelled, "total_net")),
                "expected_total", money(done + open));
    }

    // ---------------------------------------------------------------- helpers

    private static double line(JSONObject item) {
        return item.get("total_cost") != null ? num(item.get("total_cost")) : num(item.get("unit_cost")) * num(item.get("quantity"));
    }

    // what an order took in a payment method; the change (its balance) is given back in cash
    private static double paid(JSONObject order, String paymentId) {
        double paid = paymentId.equals(text(find("payment_methods", "name", "CASH"), "id")) ? -num(order.get("balance")) : 0;
        for (Object p : (JSONArray) order.getOrDefault("payment_data", new JSONArray())) {
            if (text((JSONObject) p, "payment_id").equals(paymentId)) {
                paid += num(((JSONObject) p).get("value"));
            }
        }
        return paid;
    }

    private static JSONArray list(String key) {
        return (JSONArray) data.get(key);
    }

    private static JSONObject find(String key, String field, String value) {
        for (Object o : list(key)) {
            if (text((JSONObject) o, field).equals(value)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static JSONObject detail(String message) {
        return object("detail", message);
    }

    private static String text(JSONObject json, String key) {
        return json == null || json.get(key) == null ? "" : json.get(key).toString();
    }

    private static double num(Object value) {
        return value == null || value.toString().isEmpty() ? 0 : Double.parseDouble(value.toString());
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
