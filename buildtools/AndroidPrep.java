// Build helper run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's single-file launcher:
//   java buildtools/AndroidPrep.java --aars DIR --test-aars DIR --unpacked DIR --classes DIR --test-classes DIR
//        --manifest FILE --res DIR --aapt aapt --framework framework-res.apk [--android-all android-all.jar]
//        --r-out DIR --r-lib-out DIR --apk-out FILE [--extra-packages PKG] [--assets DIR]
// 1. Extracts every AAR that maven-dependency-plugin copied to target/aar/{main,test} (classes.jar, libs/*.jar,
//    res/, AndroidManifest.xml, R.txt) into target/aar-unpacked/..., rewriting aapt2-only XML forms in res/ to
//    their aapt v1 equivalents (normalizeForAapt1).
// 2. Unzips the AARs' classes.jar + libs/*.jar into target/classes (main) and target/test-classes (test-only
//    AARs such as androidx.test:monitor): that is how they get onto javac's, kotlinc's, kapt's and surefire's
//    class path.
// 3. Runs Debian's aapt (v1) on the app manifest + src/main/res + every AAR's res/ (-S in that order,
//    --auto-add-overlay): target/resources.ap_ (the binary resource package Robolectric loads through
//    com/android/tools/test_config.properties) and the app's R.java; then writes one R.java per library
//    package holding the symbols of that library's R.txt with their final values (like the Android Gradle plugin).
// 4. With --android-all: aapt also gets, as a second -I, a small "android" package with the public framework
//    resources that are newer than Debian's API-29 framework-res (android:lStar, @android:color/system_*, ...),
//    using their real ids read from android-all's android.R classes.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import java.lang.reflect.*;
import java.net.*;
import java.util.regex.*;

public class AndroidPrep {
  static Map<String, String> opts = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    Path unpacked = Paths.get(opt("unpacked"));
    List<Path> mainAars = extractAll(Paths.get(opt("aars")), unpacked.resolve("main"), Paths.get(opt("classes")));
    if (opts.containsKey("test-aars")) extractAll(Paths.get(opt("test-aars")), unpacked.resolve("test"), Paths.get(opt("test-classes")));
    runAapt(mainAars);
  }

  static String opt(String k) {
    String v = opts.get(k);
    if (v == null) throw new IllegalArgumentException("missing --" + k);
    return v;
  }

  static List<Path> extractAll(Path aarRoot, Path outRoot, Path classesDir) throws IOException {
    List<Path> result = new ArrayList<>();
    if (!Files.isDirectory(aarRoot)) return result;
    List<Path> aars;
    try (Stream<Path> s = Files.walk(aarRoot)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    Files.createDirectories(classesDir);
    for (Path aar : aars) {
      Path dir = outRoot.resolve(aarRoot.relativize(aar).toString().replaceFirst("\\.aar$", ""));
      Path stamp = dir.resolve(".extracted");
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        Files.createDirectories(dir);
        unzip(aar, dir, n -> n.equals("classes.jar") || n.startsWith("libs/") || n.startsWith("res/")
            || n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("assets/"));
        if (Files.isDirectory(dir.resolve("res"))) normalizeForAapt1(dir.resolve("res"));
        Files.writeString(stamp, aar.toString());
      }
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs")))
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
      for (Path jar : jars)
        unzip(jar, classesDir, n -> !n.endsWith("/") && !n.equals("META-INF/MANIFEST.MF") && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
            && !n.endsWith("module-info.class") && !n.startsWith("META-INF/versions/"));
      result.add(dir);
    }
    return result;
  }

  static void runAapt(List<Path> aarDirs) throws Exception {
    Path rOut = Paths.get(opt("r-out")), rLibOut = Paths.get(opt("r-lib-out"));
    Path apk = Paths.get(opt("apk-out"));
    Path symbols = apk.resolveSibling("aapt-symbols");
    String appPackage = manifestPackage(Paths.get(opt("manifest")));
    List<String> cmd = new ArrayList<>(List.of(opts.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", opt("manifest"), "-I", opt("framework"), "-J", rOut.toString(), "-F", apk.toString(),
        "--output-text-symbols", symbols.toString(),
        "-S", opt("res")));
    if (opts.containsKey("assets") && Files.isDirectory(Paths.get(opt("assets")))) { cmd.add("-A"); cmd.add(opt("assets")); }
    if (opts.containsKey("extra-packages")) { cmd.add("--extra-packages"); cmd.add(opt("extra-packages")); }
    if (opts.containsKey("android-all")) {
      Path sup = buildFrameworkSupplement(opts.getOrDefault("aapt", "aapt"), Paths.get(opt("framework")), Paths.get(opt("android-all")),
          apk.resolveSibling("framework-supplement"));
      cmd.add("-I"); cmd.add(sup.toString());
    }
    Map<String, List<Path>> libRTxt = new TreeMap<>(); // library package -> its R.txt files
    for (Path d : aarDirs) {
      Path res = d.resolve("res");
      if (Files.isDirectory(res) && hasFiles(res)) { cmd.add("-S"); cmd.add(res.toString()); }
      Path m = d.resolve("AndroidManifest.xml"), rtxt = d.resolve("R.txt");
      if (Files.exists(m) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
        String p = manifestPackage(m);
        if (p != null && !p.equals(appPackage)) libRTxt.computeIfAbsent(p, k -> new ArrayList<>()).add(rtxt);
      }
    }
    for (Path p : List.of(rOut, rLibOut, symbols)) { deleteTree(p); Files.createDirectories(p); }
    Files.writeString(apk.resolveSibling("aapt-command.txt"), String.join(" ", cmd) + "\n");
    System.out.println("[AndroidPrep] " + aarDirs.size() + " AARs; aapt command in " + apk.resolveSibling("aapt-command.txt"));
    // aapt's lookups that first try the API-29 package of the merged "android" package group log harmless
    // warnings for ids that only the supplement has; drop those lines, print the rest
    Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    Pattern benign = Pattern.compile("is beyond type entryCount|is larger than entry count|ResTable_typeSpec entry count inconsistent|Package not found for resource #01|libpng warning: iCCP");
    int dropped = 0;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) { if (benign.matcher(l).find()) dropped++; else System.out.println(l); }
    }
    int rc = proc.waitFor();
    if (rc != 0) { System.err.println("[AndroidPrep] aapt failed (exit " + rc + ")"); System.exit(rc); }

    // Library R classes: like the Android Gradle plugin, each library package gets only the symbols listed in
    // its own R.txt, with the final values from the app's symbol table (keeps the generated sources small).
    Map<String, String> finalValues = new HashMap<>();  // "type name" -> value text;  "styleable-array X" -> "{ ... }"
    for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
      String[] t = line.split(" ", 4);
      if (t.length == 4) finalValues.put(t[0] + " " + t[1] + " " + t[2], t[3]);
    }
    int missing = 0;
    for (var e : libRTxt.entrySet()) {
      Map<String, Set<String>> byType = new TreeMap<>();
      Map<String, String> lines = new TreeMap<>();
      for (Path rtxt : e.getValue())
        for (String line : Files.readAllLines(rtxt)) {
          String[] t = line.split(" ", 4);
          if (t.length < 3) continue;
          String key = t[0] + " " + t[1] + " " + t[2];
          String v = finalValues.get(key);
          if (v == null) { missing++; continue; }
          byType.computeIfAbsent(t[1], k -> new TreeSet<>()).add(key);
          lines.put(key, v);
        }
      StringBuilder src = new StringBuilder("/* generated from R.txt by AndroidPrep */\npackage " + e.getKey() + ";\n\npublic final class R {\n");
      for (var te : byType.entrySet()) {
        src.append("  public static final class ").append(te.getKey()).append(" {\n");
        for (String key : te.getValue()) {
          String[] t = key.split(" ");
          String v = lines.get(key);
          if (t[0].equals("int[]")) src.append("    public static final int[] ").append(t[2]).append(" = new int[] ").append(v).append(";\n");
          else src.append("    public static final int ").append(t[2]).append(" = ").append(v).append(";\n");
        }
        src.append("  }\n");
      }
      src.append("}\n");
      Path f = rLibOut.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, src);
    }
    System.out.println("[AndroidPrep] R classes: " + appPackage + " (aapt) + " + libRTxt.size() + " library packages" + (missing > 0 ? " (" + missing + " library symbols not in the final table)" : ""));
  }

  // The Debian framework-res.apk is API 29. Newer AARs reference framework resources added later (android:lStar,
  // @android:color/system_*, ...). Build a small extra "android" package (package id 0x01) holding just those
  // public resources, with their real ids read from android-all's android.R classes, and give it to aapt as a second -I.
  static Path buildFrameworkSupplement(String aapt, Path fw, Path androidAll, Path dir) throws Exception {
    Path out = dir.resolve("src"), apk = dir.resolve("framework-supplement.apk");
    if (Files.exists(apk) && Files.getLastModifiedTime(apk).compareTo(Files.getLastModifiedTime(androidAll)) > 0) return apk;
    deleteTree(dir);
    Set<String> have = new HashSet<>();
    Process p = new ProcessBuilder(aapt, "dump", "resources", fw.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:\\s]+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) { Matcher m = spec.matcher(l); if (m.find()) have.add(m.group(1) + "/" + m.group(2)); }
    }
    p.waitFor();
    URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
    StringBuilder pub = new StringBuilder(), vals = new StringBuilder();
    int n = 0;
    Map<String, Integer> typeIds = new HashMap<>();
    for (String type : List.of("attr", "id", "style", "string", "dimen", "color", "drawable", "integer", "bool")) {
      Class<?> c;
      try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
        String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
        if (have.contains(type + "/" + name)) continue;
        int id = f.getInt(null);
        if (!typeIds.containsKey(type)) typeIds.put(type, typeIdOf(c));
        if (((id >> 16) & 0xff) != typeIds.get(type)) continue; // staged/flagged ids (e.g. 0x01b7....) use other type codes
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        switch (type) {
          case "attr" -> vals.append("  <attr name=\"" + name + "\" format=\"reference|string|color|integer|boolean|float|dimension|fraction\"/>\n");
          case "id" -> vals.append("  <item type=\"id\" name=\"" + name + "\"/>\n");
          case "style" -> vals.append("  <style name=\"" + name + "\" parent=\"\"/>\n");
          case "string" -> vals.append("  <string name=\"" + name + "\">" + name + "</string>\n");
          case "dimen" -> vals.append("  <dimen name=\"" + name + "\">0dp</dimen>\n");
          case "color" -> vals.append("  <color name=\"" + name + "\">#ff000000</color>\n");
          case "drawable" -> vals.append("  <item type=\"drawable\" name=\"" + name + "\">#00000000</item>\n");
          case "integer" -> vals.append("  <integer name=\"" + name + "\">0</integer>\n");
          case "bool" -> vals.append("  <bool name=\"" + name + "\">false</bool>\n");
        }
        n++;
      }
    }
    Files.createDirectories(out.resolve("res/values"));
    Files.writeString(out.resolve("res/values/public.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + pub + "</resources>\n");
    Files.writeString(out.resolve("res/values/values.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + vals + "</resources>\n");
    Files.writeString(out.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    System.out.println("[AndroidPrep] framework supplement: " + n + " public resources newer than framework-res");
    Process b = new ProcessBuilder(aapt, "package", "-f", "-x", "-M", out.resolve("AndroidManifest.xml").toString(),
        "-S", out.resolve("res").toString(), "-F", apk.toString()).inheritIO().start();
    if (b.waitFor() != 0) throw new IllegalStateException("aapt failed to build " + apk);
    return apk;
  }

  static int typeIdOf(Class<?> c) throws Exception { // most common type byte among the class's ids
    Map<Integer, Integer> count = new HashMap<>();
    for (Field f : c.getDeclaredFields()) if (f.getType() == int.class) count.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
    return count.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
  }

  // AARs are built with aapt2, whose values XML can use forms that aapt v1 rejects. Rewrite them (same meaning):
  //  - <macro> (aapt2 only)                -> expanded in place
  //  - <id name="x"/>                       -> <item type="id" name="x"/>
  //  - <dimen name="x">30%</dimen>          -> <item type="dimen" name="x">30%</item>  (v1 allows fractions only there)
  //  - <attr format="f" name="android:x"/>  -> <attr name="android:x"/>  (in a declare-styleable; a framework attr can't be redefined)
  //  - the same <attr> twice in one declare-styleable -> once
  static final Pattern STYLEABLE = Pattern.compile("(?s)(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)");
  static final Pattern ATTR = Pattern.compile("(?s)<attr\\b([^>]*?)(/>|>.*?</attr>)");
  static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");

  static void normalizeForAapt1(Path res) throws IOException {
    List<Path> files, xmlFiles;
    try (Stream<Path> s = Files.walk(res)) {
      List<Path> all = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
      files = all.stream().filter(p -> p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList());
      xmlFiles = all.stream().filter(p -> !files.contains(p)).collect(Collectors.toList());
    }
    //  - <macro name="m">value</macro> (aapt2 only): expand every @macro/m reference and drop the macros
    Map<String, String> macros = new HashMap<>();
    Pattern macro = Pattern.compile("(?s)<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*");
    for (Path f : files) { Matcher m = macro.matcher(Files.readString(f)); while (m.find()) macros.put(m.group(1), m.group(2).trim().replace("\"", "&quot;")); }
    for (int round = 0; round < 10; round++)  // macros may refer to macros
      for (var e : macros.entrySet()) if (e.getValue().startsWith("@macro/")) e.setValue(macros.getOrDefault(e.getValue().substring(7), e.getValue()));
    //  - "@id/x" in a layout/menu/xml file (aapt2 allows forward references, aapt v1 needs "@+id/x")
    for (Path f : xmlFiles) {
      String x = Files.readString(f), y = expandMacros(x.replace("\"@id/", "\"@+id/"), macros);
      if (!y.equals(x)) Files.writeString(f, y);
    }
    if (!macros.isEmpty()) for (Path f : files) {
      String x = Files.readString(f), y = expandMacros(macro.matcher(x).replaceAll(""), macros);
      if (!y.equals(x)) Files.writeString(f, y);
    }
    for (Path f : files) {
      String x = Files.readString(f), y = x.replaceAll("<id(\\s+name=)", "<item type=\"id\"$1").replace("</id>", "</item>")
          .replaceAll("<dimen(\\s+name=\"[^\"]+\")\\s*>([^<]*%)</dimen>", "<item type=\"dimen\"$1>$2</item>");
      Matcher m = STYLEABLE.matcher(y);
      StringBuilder out = new StringBuilder();
      while (m.find()) {
        Set<String> seen = new HashSet<>();
        Matcher a = ATTR.matcher(m.group(2));
        StringBuilder body = new StringBuilder();
        while (a.find()) {
          Matcher n = NAME.matcher(a.group(1));
          String name = n.find() ? n.group(1) : "";
          String repl = a.group();
          if (!seen.add(name)) repl = "";
          else if (name.startsWith("android:") && a.group(2).equals("/>")) repl = "<attr name=\"" + name + "\"/>";
          a.appendReplacement(body, Matcher.quoteReplacement(repl));
        }
        a.appendTail(body);
        m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
      }
      m.appendTail(out);
      y = out.toString();
      if (!y.equals(x)) Files.writeString(f, y);
    }
  }

  static String expandMacros(String x, Map<String, String> macros) {
    if (macros.isEmpty() || !x.contains("@macro/")) return x;
    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
    StringBuilder out = new StringBuilder();
    while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
    m.appendTail(out);
    return out.toString();
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static String manifestPackage(Path manifest) throws Exception {
    var f = DocumentBuilderFactory.newInstance();
    String p = f.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
    return p == null || p.isEmpty() ? null : p;
  }

  interface NameFilter { boolean accept(String name); }

  static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory() || !filter.accept(n)) continue;
        Path out = dest.resolve(n).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + n + " in " + zip);
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
