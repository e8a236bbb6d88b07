/*
 * Prepares Android libraries and resources for JVM tests in two passes over the name-sorted AAR
 * list. The first pass collects every values macro. The second unpacks classes, copies each AAR's
 * res/ with its XML passed through translate, and keeps each manifest package's R.txt. One aapt
 * run then links the app's res/ with those copies into resources.ap_, the app's R sources and a
 * text R.txt. That R.txt's ids feed writeLibraryR, and a properties file finally points at the
 * manifest and resources.ap_.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step of the android-libs module, run by Maven as a single-file Java program:
 * LinkResources AAR_DIR SRC_MAIN ANDROID_JAR TARGET_DIR
 *
 * 1. merges the classes of every AAR in AAR_DIR into TARGET_DIR/classes;
 * 2. links the app's res/ and the AARs' res/ with Debian's aapt into TARGET_DIR/resources.ap_ and
 *    writes the app's R. The AARs' resources are written for aapt2; they are translated for aapt
 *    on the way (macros inlined, id, percent dimen and styleable forms that aapt reads);
 * 3. writes each library's R from its R.txt with the ids of the app's R;
 * 4. writes com/android/tools/test_config.properties, which tells Robolectric where the
 *    resources and the manifest are.
 */
public class LinkResources {

    /**
     * Also written as android_custom_package into the properties file.
     */
    static final String APP_PACKAGE = "handwriting.to.text.convert";
    /** Packages whose R stands in the app's own sources. */
    static final List<String> OWN_R = List.of(APP_PACKAGE, "androidx.browser", "androidx.cardview");

    /**
     * Group 1 is the macro name and group 2 its body up to the next tag; used both to collect
     * definitions and to strip them from values files.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern ID_ITEM = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    /**
     * Only values ending in a percent sign, such as 50%, match; they become a dimen item with the
     * same text.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    /**
     * Matches just the opening tag of an attr whose name starts with android:, so format can be
     * removed inside that tag alone.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr [^>]*name=\"android:[^>]*>");
    static final Pattern ID_REF = Pattern.compile("\"@id/");
    static final Pattern MANIFEST_PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path aarDir = Path.of(args[0]);
        // Absolute, normalized paths, so the paths written into the properties file do not depend
        // on the working directory.
        Path srcMain = Path.of(args[1]).toAbsolutePath().normalize();
        Path androidJar = Path.of(args[2]);
        Path target = Path.of(args[3]).toAbsolutePath().normalize();
        Path classes = target.resolve("classes");
        Path resWork = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");

        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting by name fixes the order of -S folders, of macro overrides and of class files
            // that overwrite one another.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }

        // Macros are gathered from all AARs before any file is translated, since a file may use a
        // macro that another AAR defines; on a repeated name the later AAR's body wins.
        Map<String, String> macros = new TreeMap<>();
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                        Matcher m = MACRO.matcher(text(zip, e));
                        while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    }
                }
            }
        }

        // The app's own res/ comes first; --auto-add-overlay lets resources that exist only in
        // later -S folders be added.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", srcMain.resolve("AndroidManifest.xml").toString(),
                "-I", androidJar.toString(),
                "-S", srcMain.resolve("res").toString()));
        Map<String, String> libraryRTxt = new TreeMap<>();
        for (Path aar : aars) {
            // For lib.aar the copies go to aar-res/lib/res/..., since each entry keeps its res/
            // prefix.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path res = resWork.resolve(name);
            boolean hasRes = false;
            String pkg = null;
            String rTxt = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // All jars unpack into one classes folder; a class path already written by an
                    // earlier jar is overwritten.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackClasses(zip.getInputStream(e), classes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the manifest is taken as the library's
                        // package.
                        Matcher m = MANIFEST_PACKAGE.matcher(text(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rTxt = text(zip, e);
                    } else if (n.startsWith("res/")) {
                        hasRes = true;
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        // Only XML is translated; images and other files are copied byte for byte.
                        if (n.endsWith(".xml")) {
                            Files.writeString(out, translate(n, text(zip, e), macros));
                        } else {
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.write(out, in.readAllBytes());
                            }
                        }
                    }
                }
            }
            // An AAR without res/ entries adds no -S folder, since no work folder was created for
            // it.
            if (hasRes) {
                aapt.add("-S");
                aapt.add(res.resolve("res").toString());
            }
            // A library needs both a manifest package and an R.txt; packages in OWN_R are skipped
            // because their R is in the app's sources, and two AARs with one package have their
            // R.txt texts joined.
            if (pkg != null && rTxt != null && !OWN_R.contains(pkg)) {
                libraryRTxt.merge(pkg, rTxt, (a, b) -> a + "\n" + b);
            }
        }

        // Created before aapt writes the app's R sources into it through -J.
        Files.createDirectories(gen);
        // --output-text-symbols puts the text R.txt into target, where it is read right after.
        aapt.addAll(List.of("-F", target.resolve("resources.ap_").toString(),
                "-J", gen.toString(), "--output-text-symbols", target.toString()));
        // inheritIO sends aapt's messages to the build output; a non-zero exit ends the step with
        // an exception.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> appIds = new LinkedHashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // Lines read kind, type, name, value; the limit of 4 keeps an int[] value such as {
            // 0x7f010000, 0x7f010001 } whole in the last field. Example: int id title 0x7f080001
            // gives key "id title" and value "int 0x7f080001"; shorter lines are skipped.
            String[] f = line.split(" ", 4);
            if (f.length == 4) appIds.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        for (Map.Entry<String, String> lib : libraryRTxt.entrySet()) {
            writeLibraryR(gen, lib.getKey(), lib.getValue(), appIds);
        }

        // Under classes the file lands on the test classpath as a resource.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + srcMain.resolve("AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Rewrites the aapt2 forms of a resource file into ones that aapt reads. */
    static String translate(String name, String xml, Map<String, String> macros) {
        // A use is replaced only when followed by < or ", so macro m leaves @macro/mm alone; with
        // macro m whose body is x, <item>@macro/m</item> becomes <item>x</item>.
        for (Map.Entry<String, String> m : macros.entrySet()) {
            xml = xml.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                    .replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"");
        }
        if (name.startsWith("res/values")) {
            // Definitions are dropped only after every use has been inlined.
            xml = MACRO.matcher(xml).replaceAll("");
            xml = ID_ITEM.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
            xml = PERCENT_DIMEN.matcher(xml).replaceAll("<item type=\"dimen\" name=\"$1\">$2</item>");
            // Example: <attr name="android:textSize" format="dimension"/> becomes <attr
            // name="android:textSize"/>; attrs with other names keep their format.
            xml = ANDROID_ATTR.matcher(xml).replaceAll(m -> m.group().replaceAll(" format=\"[^\"]*\"", ""));
        } else {
            // In layouts and other non-values files every "@id/x" becomes "@+id/x", so aapt
            // defines ids that no values file declares.
            xml = ID_REF.matcher(xml).replaceAll("\"@+id/");
        }
        return xml;
    }

    static void writeLibraryR(Path gen, String pkg, String rTxt, Map<String, String> appIds)
            throws IOException {
        // Types and names sit in TreeMaps, so the source is sorted and a name repeated in joined
        // R.txt texts yields a single field.
        Map<String, Map<String, String>> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            // Only type and name come from the library's R.txt; kind and value come from the
            // app's, so ids match resources.ap_, and names the app's R lacks are left out.
            String app = appIds.get(f[1] + " " + f[2]);
            if (app == null) continue;
            String[] kindAndValue = app.split(" ", 2);
            // Example: styleable Foo with app value int[] { 0x7f010000 } becomes public static
            // final int[] Foo = new int[] { 0x7f010000 };.
            String value = kindAndValue[0].equals("int[]")
                    ? "new int[] " + kindAndValue[1] : kindAndValue[1];
            types.computeIfAbsent(f[1], t -> new TreeMap<>())
                    .put(f[2], "public static final " + kindAndValue[0] + " " + f[2] + " = " + value + ";");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : types.entrySet()) {
            sb.append("  public static final class ").append(type.getKey()).append(" {\n");
            for (String field : type.getValue().values()) sb.append("    ").append(field).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        // Package a.b is written to gen/a/b/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }

    static void unpackClasses(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // Skipped are module-info, multi-release version folders and the top-level META-INF
            // .SF, .RSA, .DSA and .MF files, which describe a single jar, not the merged folder.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|MF)")) {
                continue;
            }
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // readAllBytes on a ZipInputStream reads only the current entry.
            Files.write(out, in.readAllBytes());
        }
    }

    static String text(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            // The whole entry is read, then decoded as UTF-8.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
