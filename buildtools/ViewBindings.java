import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates what an Android build would: one view binding class per layout (a field per view with
 * an id, getRoot, inflate, bind) and BuildConfig.
 * Usage: java ViewBindings.java <layout dir> <output dir> <package> <version name> <api base url>
 */
public class ViewBindings {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        File layouts = new File(args[0]);
        File out = new File(args[1]);
        String pkg = args[2];
        File dir = new File(out, (pkg + ".databinding").replace('.', '/'));
        dir.mkdirs();
        File[] files = layouts.listFiles((d, n) -> n.endsWith(".xml"));
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().replace(".xml", "");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(f).getDocumentElement();
            Map<String, String> views = new LinkedHashMap<>();
            collect(root, views);
            Files.writeString(new File(dir, className(name) + ".java").toPath(),
                    binding(pkg, name, type(root), views));
        }
        Files.writeString(new File(out, pkg.replace('.', '/') + "/BuildConfig.java").toPath(),
                "package " + pkg + ";\n\npublic final class BuildConfig {\n"
                        + "  public static final boolean DEBUG = false;\n"
                        + "  public static final String APPLICATION_ID = \"" + pkg + "\";\n"
                        + "  public static final String BUILD_TYPE = \"release\";\n"
                        + "  public static final String VERSION_NAME = \"" + args[3] + "\";\n"
                        + "  public static final String API_BASE_URL = \"" + args[4] + "\";\n}\n");
    }

    static void collect(Element e, Map<String, String> views) {
        String id = e.getAttributeNS(ANDROID, "id");
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            views.putIfAbsent(id.substring(id.indexOf('/') + 1), type(e));
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) collect((Element) c, views);
        }
    }

    static String type(Element e) {
        String tag = e.getTagName();
        if (tag.equals("view")) tag = e.getAttribute("class");
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewGroup": case "ViewStub": case "SurfaceView": case "TextureView":
            case "include": case "merge": case "fragment":
                return "android.view." + (tag.equals("include") || tag.equals("merge") || tag.equals("fragment") ? "View" : tag);
            case "WebView":
                return "android.webkit.WebView";
            default:
                return "android.widget." + tag;
        }
    }

    static String className(String layout) {
        return camel(layout, true) + "Binding";
    }

    static String camel(String s, boolean upper) {
        StringBuilder b = new StringBuilder();
        for (String part : s.split("_")) {
            if (part.isEmpty()) continue;
            b.append(b.length() == 0 && !upper ? part.substring(0, 1).toLowerCase() : part.substring(0, 1).toUpperCase());
            b.append(part.substring(1));
        }
        return b.toString();
    }

    static String binding(String pkg, String layout, String rootType, Map<String, String> views) {
        String cls = className(layout);
        StringBuilder b = new StringBuilder("package " + pkg + ".databinding;\n\n"
                + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
                + "import " + pkg + ".R;\n\npublic final class " + cls + " {\n"
                + "  private final " + rootType + " rootView;\n");
        List<String> params = new ArrayList<>();
        List<String> lookups = new ArrayList<>();
        for (Map.Entry<String, String> v : views.entrySet()) {
            String field = camel(v.getKey(), false);
            b.append("  public final ").append(v.getValue()).append(' ').append(field).append(";\n");
            params.add(v.getValue() + " " + field);
            lookups.add("(" + v.getValue() + ") rootView.findViewById(R.id." + v.getKey() + ")");
        }
        b.append("\n  private ").append(cls).append("(").append(rootType).append(" rootView")
                .append(params.isEmpty() ? "" : ", " + String.join(", ", params)).append(") {\n    this.rootView = rootView;\n");
        for (String v : views.keySet()) {
            String field = camel(v, false);
            b.append("    this.").append(field).append(" = ").append(field).append(";\n");
        }
        b.append("  }\n\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n")
                .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n")
                .append("    return inflate(inflater, null, false);\n  }\n\n")
                .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
                .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
                .append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n")
                .append("  public static ").append(cls).append(" bind(View rootView) {\n")
                .append("    return new ").append(cls).append("((").append(rootType).append(") rootView")
                .append(lookups.isEmpty() ? "" : ",\n        " + String.join(",\n        ", lookups)).append(");\n  }\n}\n");
        return b.toString();
    }
}
