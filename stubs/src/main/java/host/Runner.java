// Part of the stand-in of the host platform: the runner that plays the host's part on a scenario.
package host;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * The host's part: reads a scenario (JSON), seeds the data center, runs its steps as the host
 * would, and prints what a user would see after each step.
 *
 * <pre>
 * { "user": {...bos_user fields, "isadmin", "grants": [[formId, permItemId]]},
 *   "data": {entity: [rows]}, "sql": [statements],
 *   "steps": [
 *     {"call": "pkg.Class.method", "args": [...], "as": "name"}   static call; "$name.a.b" in args reads a result
 *     {"open": formId, "list": true, "params": {...}, "pk": id}      opens a form (a list with "list")
 *        "plugins": [className]  the show parameter's custom plug-ins, as a configuration item's list gets its list plug-in
 *        "from": formId          the open form of that entity is the parent view it is opened from
 *     {"select": [pk, ...]}  {"set": {field: value}}  {"click": key}
 *     {"select": [row, ...], "entry": key}  (rows of an entry's grid, from 0; the first becomes the current row)
 *     {"select": [pk, ...], "billlist": key}  {"rows": "fields", "billlist": key}  (a list in a form: its
 *        rows as its data provider reads them under its filters, and selecting them)
 *     {"item": itemKey, "toolbar": key, "operation": opKey}  {"operate": opKey}
 *     {"link": field, "pk": pk}  {"confirm": "Yes"}  {"close": true}  {"wait": true}
 *     {"rows": "fields"} (the current list's rows, or the current form's data)  {"show": entity, "select": "fields", "filter": [field, cp, value]}
 *     {"files": true}  (each bd_attachment row's file as the file service holds it; a zip by its entries in name order, an xlsx by its rows)
 *     {"login": userId}  (the user of the following steps, a bos_user row)
 *     {"controls": "keys"}  (labels' texts and hidden controls of the current form)
 *     {"focus": formId}  (the open form of that entity becomes current, until another opens)
 *     {"entry": key, "fields": "fields"}  (the current form's entry rows, their coloured cells and the cells a plug-in disabled)
 *     {"node": nodeId, "tree": key}  {"expand": nodeId, "tree": key}  {"check": [nodeId, ...], "tree": key}
 *        (a click on a tree node, its expanding, checking nodes: the tree's listeners are told)
 *     {"search": text, "control": key}  (a search box's search, or a filter container's search on its fast filter columns)
 *     {"f7": field, "row": n}  (the button of an F7 field, on an entry row: its listeners shape the bos_listf7 picker that opens)
 *     {"pick": [pk, ...]}  (the picker's choice: the rows return to the F7 field and the picker closes)
 *     {"return": data}  (the current dialog returns the data to its opener's closedCallBack and closes)
 *     {"sql": "select ...", "args": [...]}  (each row's columns)
 *     {"upgrade": className, "args": [ver, iteration, dbKey, sqlFileName]}  (an upgrade service by class
 *        name after the SQL: its result's success, log and error info)
 *     {"cache": region}  (the keys and values of a region of the data center's cache)
 *     {"upload": controlKey}  (the user uploads the file downloaded last into the control) ],
 *   "target": {...}  (a second data center, seeded like the first, on a loopback port: "{target}") }
 * A step with "in": "target" runs in the second data center.
 * "$view" names the current view. Background tasks stand at their first report until a wait step.
 * </pre>
 * Form steps act on the view opened last that is still open.
 */
public final class Runner {
    private final PrintStream out;
    private final Map<String, Object> results = new HashMap<>();
    /** The view a focus step chose, and how many views were open then. */
    private FormView focused;
    private int openWhenFocused;
    /** The contexts of the steps run in another data center ("in"), by its name. */
    private final Map<String, RequestContext> contexts = new HashMap<>();
    /** The file the user downloaded last: its data center and temp-file url. */
    private Object[] downloaded;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try {
            new Runner(System.out).run(text);
        } finally {
            WebServer.stopAll();
        }
    }

    /**
     * Runs a scenario. Its "target" part, where it has one, seeds a second data center served on
     * a loopback port; "{target}" in the scenario stands for that data center's URL.
     */
    public void run(String text) throws java.io.IOException {
        JSONObject scenario = Seed.scenario(text);
        Schedule.hold(true);
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step.toJSONString());
            RequestContext here = RequestContext.get();
            try {
                if (step.containsKey("in")) {
                    // The steps in a data center run as its user, in one context of their own.
                    RequestContext.set(contexts.computeIfAbsent(step.getString("in"), name -> {
                        RequestContext ctx = new RequestContext(DataCenter.of(name));
                        JSONObject user = scenario.containsKey(name) ? scenario.getJSONObject(name).getJSONObject("user") : null;
                        ctx.setCurrUserId(user == null ? 0L : user.getLongValue("id"));
                        return ctx;
                    }));
                }
                step(step);
            } catch (InvocationTargetException e) {
                fail(e.getCause());
            } catch (Exception e) {
                fail(e);
            } finally {
                // What the user of the step's data center sees.
                for (String shown : Ui.drain()) {
                    out.println("  " + shown);
                    if (shown.startsWith("download: ")) {
                        downloaded = new Object[]{RequestContext.get().getDataCenter(), shown.split(" ")[1]};
                    }
                }
                RequestContext.set(here);
            }
        }
    }

    private void fail(Throwable e) {
        out.println("  ! " + e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    /** The view the form steps act on: the one opened last that is still open. */
    private FormView current() {
        List<IFormView> open = Forms.opened();
        if (focused != null && open.contains(focused) && open.size() <= openWhenFocused) {
            return focused;
        }
        focused = null;
        if (open.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return (FormView) open.get(open.size() - 1);
    }

    private void step(JSONObject step) throws Exception {
        if (step.containsKey("call")) {
            Object result = call(step.getString("call"), step.getJSONArray("args"));
            if (step.containsKey("as")) {
                results.put(step.getString("as"), result);
            }
            out.println("  = " + text(result));
        } else if (step.containsKey("show")) {
            show(step.getString("show"), step.getString("select"), step.getJSONArray("filter"));
        } else if (step.containsKey("open")) {
            FormShowParameter parameter;
            if (step.getBooleanValue("list")) {
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(step.getString("open"));
                parameter = list;
            } else if (step.containsKey("pk")) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(step.getString("open"));
                bill.setPkId(step.get("pk"));
                parameter = bill;
            } else {
                parameter = new FormShowParameter();
                parameter.setFormId(step.getString("open"));
            }
            if (step.getJSONObject("params") != null) {
                parameter.setCustomParams(step.getJSONObject("params"));
            }
            if (step.containsKey("plugins")) {
                step.getJSONArray("plugins").forEach(plugin -> parameter.addCustPlugin((String) plugin));
            }
            FormView parent = step.containsKey("from") ? openView(step.getString("from")) : null;
            if (step.containsKey("from") && parent == null) {
                throw new IllegalStateException("no open form " + step.getString("from"));
            }
            Forms.open(parameter, parent);
        } else if (step.containsKey("select") && step.containsKey("entry")) {
            Forms.selectEntryRows(current(), step.getString("entry"), step.getJSONArray("select").toJavaObject(int[].class));
        } else if (step.containsKey("select") && step.containsKey("billlist")) {
            Forms.selectBillList(current(), step.getString("billlist"), step.getJSONArray("select"));
        } else if (step.containsKey("select")) {
            ListView list = (ListView) current();
            List<Object> pks = new java.util.ArrayList<>();
            if ("all".equals(step.get("select"))) {
                list.getRows().forEach(row -> pks.add(row.getPkValue()));
            } else {
                pks.addAll(step.getJSONArray("select"));
            }
            Forms.select(list, pks);
        } else if (step.containsKey("set")) {
            FormView view = current();
            step.getJSONObject("set").forEach((key, value) -> view.getModel().setValue(key, value));
        } else if (step.containsKey("click")) {
            Forms.click(current(), step.getString("click"));
        } else if (step.containsKey("item")) {
            Forms.itemClick(current(), step.getString("toolbar") == null ? "toolbarap" : step.getString("toolbar"),
                    step.getString("item"), step.getString("operation"));
        } else if (step.containsKey("operate")) {
            Forms.operate(current(), step.getString("operate"));
        } else if (step.containsKey("link")) {
            Forms.hyperLinkClick((ListView) current(), step.getString("link"), step.get("pk"));
        } else if (step.containsKey("confirm")) {
            Forms.answer(MessageBoxResult.valueOf(step.getString("confirm")));
        } else if (step.containsKey("close")) {
            current().close();
        } else if (step.containsKey("wait")) {
            waitForTasks();
        } else if (step.containsKey("rows")) {
            FormView view = current();
            List<DynamicObject> rows = step.containsKey("billlist") ? Forms.billListRows(view, step.getString("billlist"))
                    : view instanceof ListView ? ((ListView) view).getRows() : List.of(view.getModel().getDataEntity());
            for (DynamicObject row : rows) {
                out.println(line(row, step.getString("rows")));
            }
        } else if (step.containsKey("entry")) {
            FormView view = current();
            List<DynamicObject> rows = view.getModel().getEntryEntity(step.getString("entry"));
            Map<Integer, List<String>> styled = new HashMap<>();
            for (Object[] action : view.getService(kd.bos.form.IClientViewProxy.class).getActions()) {
                if (step.getString("entry").equals(action[0]) && "setCellStyle".equals(action[1])) {
                    for (Object style : (List<?>) ((Object[]) action[2])[0]) {
                        kd.bos.entity.report.CellStyle cell = (kd.bos.entity.report.CellStyle) style;
                        styled.computeIfAbsent(cell.getRow(), r -> new java.util.ArrayList<>())
                                .add(cell.getFieldKey() + "(" + cell.getForeColor() + ")");
                    }
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                out.println(line(rows.get(i), step.getString("fields")) + (styled.containsKey(i) ? "  coloured: " + styled.get(i) : "") + locked(view, step.getString("fields"), i));
            }
        } else if (step.containsKey("focus")) {
            focused = openView(step.getString("focus"));
            openWhenFocused = Forms.opened().size();
        } else if (step.containsKey("node")) {
            ((TreeView) current().getControl(step.getString("tree"))).fireNodeClick(step.getString("node"));
        } else if (step.containsKey("expand")) {
            ((TreeView) current().getControl(step.getString("tree"))).fireNodeExpand(step.getString("expand"));
        } else if (step.containsKey("check")) {
            TreeView tree = current().getControl(step.getString("tree"));
            step.getJSONArray("check").forEach(node -> tree.fireNodeCheck((String) node));
        } else if (step.containsKey("search")) {
            kd.bos.form.control.Control control = current().getControl(step.getString("control"));
            if (control instanceof kd.bos.filter.FilterContainer) {
                ((kd.bos.filter.FilterContainer) control).fireSearchClick(step.getString("search"));
            } else {
                ((kd.bos.form.control.Search) control).fireSearch(step.getString("search"));
            }
        } else if (step.containsKey("f7")) {
            Forms.f7(current(), step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("pick")) {
            ListView picker = (ListView) current();
            Forms.select(picker, step.getJSONArray("pick"));
            picker.returnDataToParent(picker.getSelectedRows());
            picker.close();
        } else if (step.containsKey("return")) {
            FormView dialog = current();
            dialog.returnDataToParent(step.get("return"));
            dialog.close();
        } else if (step.containsKey("sql")) {
            kd.bos.db.DB.query(kd.bos.db.DBRoute.base, step.getString("sql"),
                    step.containsKey("args") ? step.getJSONArray("args").toArray() : null, rs -> {
                        while (rs.next()) {
                            StringBuilder line = new StringBuilder("  | ");
                            for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
                                line.append(rs.getMetaData().getColumnLabel(column)).append('=').append(rs.getObject(column)).append("  ");
                            }
                            out.println(line.toString().trim());
                        }
                        return null;
                    });
        } else if (step.containsKey("upgrade")) {
            List<String> args = step.getJSONArray("args").toJavaList(String.class);
            UpgradeResult result = ((IUpgradeService) Class.forName(step.getString("upgrade")).getDeclaredConstructor().newInstance())
                    .afterExecuteSqlWithResult(args.get(0), args.get(1), args.get(2), args.get(3));
            out.println("  success: " + result.isSuccess());
            out.println("  log: " + result.getLog());
            out.println("  error info: " + result.getErrorInfo());
        } else if (step.containsKey("controls")) {
            FormView view = current();
            StringBuilder line = new StringBuilder("  |");
            for (String key : step.getString("controls").split(",")) {
                kd.bos.form.control.Control control = view.getControl(key.trim());
                line.append(' ').append(key.trim()).append('=')
                        .append(control instanceof kd.bos.form.control.Label ? ((kd.bos.form.control.Label) control).getText() : "")
                        .append(view.isVisible(key.trim()) ? "" : " (hidden)").append(' ');
            }
            out.println(line.toString().trim());
        } else if (step.containsKey("cache")) {
            Map<String, Object> region = DataCenter.current().state("cache.sessionless." + step.getString("cache"),
                    java.util.concurrent.ConcurrentHashMap::new);
            new java.util.TreeMap<>(region).forEach((key, value) -> out.println("  | " + key + " = "
                    + (value instanceof java.util.Set ? new java.util.TreeSet<>((java.util.Set<?>) value) : value)));
        } else if (step.containsKey("upload")) {
            upload(current(), step.getString("upload"));
        } else if (step.containsKey("login")) {
            kd.bos.context.RequestContext.get().setCurrUserId(step.getLongValue("login"));
        } else if (step.containsKey("files")) {
            for (DynamicObject attachment : Query.load("bd_attachment", null, "id", -1)) {
                String url = attachment.getString("url");
                try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                    out.println("  file " + attachment.getString("name") + ": " + fileText(attachment.getString("name"), in.readAllBytes()));
                }
            }
        } else {
            throw new IllegalArgumentException("unknown step");
        }
    }

    /** A file's content as text: a zip's entries and an xlsx's rows each on a line of their own. */
    private static String fileText(String name, byte[] content) throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        if (name.endsWith(".zip")) {
            Map<String, String> entries = new java.util.TreeMap<>();
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(content))) {
                for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.put(entry.getName(), fileText(entry.getName(), zip.readAllBytes()));
                }
            }
            entries.forEach((entry, entryText) -> text.append("\n    ").append(entry).append(": ").append(entryText));
        } else if (name.endsWith(".xlsx")) {
            try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(content))) {
                org.apache.poi.ss.usermodel.DataFormatter formatter = new org.apache.poi.ss.usermodel.DataFormatter();
                for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                    text.append("\n    row ").append(row.getRowNum()).append(':');
                    row.forEach(cell -> text.append(" [").append(formatter.formatCellValue(cell)).append(']'));
                }
            }
        } else {
            text.append(new String(content, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** The user uploads the file downloaded last into a control of the form: its upload listeners get its url and name here. */
    private void upload(FormView view, String key) throws java.io.IOException {
        RequestContext here = RequestContext.get();
        kd.bos.cache.tempfile.TempFileCacheImpl cache = new kd.bos.cache.tempfile.TempFileCacheImpl();
        String url = (String) downloaded[1];
        kd.bos.cache.tempfile.TempFileCacheDownloadable.Content file;
        byte[] data;
        RequestContext.set(new RequestContext((DataCenter) downloaded[0]));
        try {
            file = cache.get(kd.bos.cache.tempfile.TempFileCacheImpl.CONFIG_KEY, url.substring(url.lastIndexOf("id=") + 3));
            try (java.io.InputStream in = file.getInputStream()) {
                data = in.readAllBytes();
            }
        } finally {
            RequestContext.set(here);
        }
        kd.bos.form.control.Control control = view.getControl(key);
        kd.bos.form.control.events.UploadEvent event = new kd.bos.form.control.events.UploadEvent(control,
                new Object[]{Map.of("url", cache.saveAsUrl(file.getFilename(), data, 3600), "name", file.getFilename())});
        for (kd.bos.form.control.events.UploadListener listener : new java.util.ArrayList<>(control.getUploadListeners())) {
            listener.upload(event);
        }
    }

    /** The open view of that entity opened last. */
    private static FormView openView(String entity) {
        FormView found = null;
        for (IFormView view : Forms.opened()) {
            if (entity.equals(Forms.entityOf(view.getFormShowParameter()))) {
                found = (FormView) view;
            }
        }
        return found;
    }

    /** The named fields of a row as the user reads them: "| a=1  b=2". */
    private static String line(DynamicObject row, String fields) {
        StringBuilder line = new StringBuilder("  | ");
        for (String field : fields.split(",")) {
            line.append(field.trim()).append('=').append(display(row.get(field.trim()))).append("  ");
        }
        return line.toString().trim();
    }

    /** A field's value as a list shows it: a reference by its number or name, rows by their count. */
    private static Object display(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("number") ? ref.get("number")
                    : ref.containsProperty("name") ? ref.get("name") : ref.getPkValue();
        } else if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).size() + " rows";
        }
        return value;
    }

    /** A result as the user would read it: plain values as they are, objects as JSON. */
    private static String text(Object result) {
        if (result == null || result instanceof CharSequence || result instanceof Number || result instanceof Boolean
                || result instanceof DynamicObject) {
            return String.valueOf(result);
        }
        try {
            return JSON.toJSONString(result);
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
    }

    /** Lets the held tasks run to their end while the open progress bars ask for the progress. */
    public static void waitForTasks() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        Schedule.hold(false);
        try {
            do {
                Thread.sleep(100);
                Forms.pumpProgress();
                Schedule.completeEnded();
            } while ((Schedule.running() || Forms.pumpProgress()) && System.currentTimeMillis() < deadline);
        } finally {
            Schedule.hold(true);
        }
    }

    /** Calls a static method by its class and name, the one whose parameters fit the scenario's arguments best. */
    private Object call(String target, JSONArray args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        int count = args == null ? 0 : args.size();
        Object[] resolved = new Object[count];
        for (int i = 0; i < count; i++) {
            resolved[i] = resolve(args.get(i));
        }
        Method best = null;
        int bestFit = -1;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == count) {
                int fit = 0;
                for (int i = 0; i < count && fit >= 0; i++) {
                    int one = fit(resolved[i], method.getParameterTypes()[i]);
                    fit = one < 0 ? -1 : fit + one;
                }
                if (fit > bestFit) {
                    best = method;
                    bestFit = fit;
                }
            }
        }
        if (best == null) {
            throw new NoSuchMethodException(target);
        }
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            Object arg = resolved[i];
            values[i] = arg instanceof JSON || !(arg instanceof Map || arg instanceof List)
                    ? convert(arg, best.getParameterTypes()[i], best.getGenericParameterTypes()[i]) : arg;
        }
        return best.invoke(null, values);
    }

    /** How well an argument fits a parameter type: 2 as it is, 1 once converted, -1 not at all. */
    private static int fit(Object arg, Class<?> type) {
        Class<?> boxed = type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
        if (arg == null) {
            return type.isPrimitive() ? -1 : 1;
        } else if (boxed.isInstance(arg)) {
            return 2;
        } else if (arg instanceof JSON) {
            return boxed == String.class || Number.class.isAssignableFrom(boxed) || boxed == Boolean.class ? -1 : 1;
        } else if (arg instanceof Number || arg instanceof String || arg instanceof Boolean) {
            return boxed == String.class || Number.class.isAssignableFrom(boxed) || boxed == Boolean.class
                    || boxed == Object.class ? 1 : -1;
        }
        return -1;
    }

    /** The scenario value with each "$name.a.b" text in it replaced by the stored result it names. */
    private Object resolve(Object arg) throws ReflectiveOperationException {
        if (arg instanceof String && ((String) arg).startsWith("$")) {
            return result((String) arg);
        } else if (arg instanceof JSONObject && arg.toString().contains("\"$")) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((JSONObject) arg).entrySet()) {
                map.put(entry.getKey(), resolve(entry.getValue()));
            }
            return map;
        } else if (arg instanceof JSONArray && arg.toString().contains("\"$")) {
            List<Object> list = new java.util.ArrayList<>();
            for (Object item : (JSONArray) arg) {
                list.add(resolve(item));
            }
            return list;
        }
        return arg;
    }

    /** A scenario value as the parameter's type; a list type of its own is filled with its element type. */
    @SuppressWarnings("unchecked")
    private static Object convert(Object arg, Class<?> type, java.lang.reflect.Type generic) throws ReflectiveOperationException {
        if (arg instanceof JSONArray && java.util.Collection.class.isAssignableFrom(type)
                && type.getGenericSuperclass() instanceof java.lang.reflect.ParameterizedType) {
            java.lang.reflect.Type element = ((java.lang.reflect.ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
            java.util.Collection<Object> items = (java.util.Collection<Object>) type.getDeclaredConstructor().newInstance();
            for (Object item : (JSONArray) arg) {
                items.add(com.alibaba.fastjson.util.TypeUtils.cast(item, element, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance()));
            }
            return items;
        }
        return com.alibaba.fastjson.util.TypeUtils.cast(arg, generic, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
    }

    /** A stored result, or a value reached from it through maps and getters: "$name.a.b". */
    private Object result(String path) throws ReflectiveOperationException {
        String[] parts = path.substring(1).split("\\.");
        Object value = "view".equals(parts[0]) ? current() : results.get(parts[0]);
        for (int i = 1; i < parts.length && value != null; i++) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(parts[i]);
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get(parts[i]);
            } else {
                String name = Character.toUpperCase(parts[i].charAt(0)) + parts[i].substring(1);
                value = value.getClass().getMethod("get" + name).invoke(value);
            }
        }
        return value;
    }

    /** The named fields whose cells on the entry row a plug-in disabled: "  locked: [a, b]", or "". */
    private static String locked(FormView view, String fields, int row) {
        List<String> locked = new java.util.ArrayList<>();
        for (String field : fields.split(",")) {
            if (!view.isEnabled(field.trim(), row)) {
                locked.add(field.trim());
            }
        }
        return locked.isEmpty() ? "" : "  locked: " + locked;
    }

    /** Prints the rows of an entity: the selected fields of each row that passes the filter. */
    private void show(String entity, String select, JSONArray filter) {
        QFilter[] filters = filter == null ? null
                : new QFilter[]{new QFilter(filter.getString(0), filter.getString(1), filter.get(2))};
        for (DynamicObject row : Query.query(entity, select == null ? "*" : select, filters, "id", -1)) {
            StringBuilder line = new StringBuilder("  | ");
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                line.append(property.getName()).append('=').append(row.get(property)).append("  ");
            }
            out.println(line.toString().trim());
        }
    }
}
