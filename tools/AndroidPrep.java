import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Single-file program (java tools/AndroidPrep.java BASEDIR BUILDDIR ANDROID_JAR API), run by maven-antrun-plugin in generate-sources.
 *  1. unzips each target/aar-files/*.aar to target/aars/NAME/ and its classes.jar + libs/*.jar into target/classes
 *     (except the REPLACED library classes, whose stand-ins in stubs/ take their place)
 *  2. copies each AAR's res/ to target/res-libs/NAME/, rewritten so that aapt (v1, Debian) accepts it:
 *     bare <id name=".."/> -> <item type="id" ../>; @id/ -> @+id/ outside values; no format on android: attrs; <macro>s inlined at their @macro/ uses; duplicate attrs in a
 *     declare-styleable dropped; <dimen>N%</dimen> made a fraction item; folders for API levels above the
 *     framework's (-vNN, NN > API) dropped
 *  ANDROID_JAR: the framework resources to link against (-I): android-all-14 (API 34; aapt 1 can't read 15's),
 *  or Debian's framework-res.apk (API 29, then android:lStar is dropped too and androidx.core fails at run time)
 *  3. runs aapt: R.java for the app and for every library package that has resources (--extra-packages),
 *     and target/resources.ap_ (binary resources + manifest + assets) for Robolectric
 * Env: AAPT (default aapt).
 */
public class AndroidPrep {
  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]), t = Paths.get(a[1]);
    String fw = a.length > 2 ? a[2] : "/usr/share/android-framework-res/framework-res.apk";
    int maxApi = a.length > 3 ? Integer.parseInt(a[3]) : 29;
    dropLStar = maxApi < 31;
    Path aars = t.resolve("aars"), classes = t.resolve("classes"), resLibs = t.resolve("res-libs");
    Files.createDirectories(aars); Files.createDirectories(classes);
    List<Path> aarFiles = list(t.resolve("aar-files"), p -> p.toString().endsWith(".aar"));
    // the set of AARs changed (versions moved): start over, stale classes must not stay in target/classes
    String set = aarFiles.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining("\n"))
        + "\nreplaced: " + String.join(",", REPLACED);
    Path setFile = aars.resolve(".set");
    if (!Files.exists(setFile) || !Files.readString(setFile).equals(set)) {
      System.out.println("[android-prep] AAR set changed: re-extracting into fresh target/aars and target/classes");
      deleteTree(aars); deleteTree(classes); Files.createDirectories(aars); Files.createDirectories(classes);
      Files.writeString(setFile, set);
    }
    for (Path f : aarFiles) {
      Path d = aars.resolve(f.getFileName().toString().replaceAll("\\.aar$", ""));
      Path done = d.resolve(".done");
      if (Files.exists(done) && Files.getLastModifiedTime(done).compareTo(Files.getLastModifiedTime(f)) >= 0) continue;
      deleteTree(d); unzip(f, d);
      List<Path> jars = new ArrayList<>(List.of(d.resolve("classes.jar")));
      jars.addAll(list(d.resolve("libs"), p -> p.toString().endsWith(".jar")));
      for (Path j : jars) if (Files.isRegularFile(j)) unzip(j, classes, true);
      Files.createFile(done);
    }
    // resources: sanitize library res into target/res-libs
    deleteTree(resLibs);
    List<Path> libDirs = list(aars, Files::isDirectory);
    Map<String, String> macros = new HashMap<>();
    List<String> extraPkgs = new ArrayList<>();
    List<Path> resDirs = new ArrayList<>();
    for (Path d : libDirs) {
      Path r = d.resolve("R.txt");
      if (Files.isRegularFile(r) && Files.size(r) > 0) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(d.resolve("AndroidManifest.xml")));
        if (m.find()) extraPkgs.add(m.group(1));
      }
      Path res = d.resolve("res");
      if (!Files.isDirectory(res)) continue;
      Path out = resLibs.resolve(d.getFileName());
      try (Stream<Path> s = Files.walk(res)) {
        for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
          String folder = res.relativize(p).getName(0).toString();
          Matcher v = Pattern.compile("-v(\\d+)(?:-|$)").matcher(folder);
          if (v.find() && Integer.parseInt(v.group(1)) > maxApi) continue;
          Path q = out.resolve(res.relativize(p).toString());
          Files.createDirectories(q.getParent());
          if (p.toString().endsWith(".xml")) {
            String x = fix(Files.readString(p), macros);
            // aapt2 accepts @id/x before the @+id/x that declares it; aapt 1 does not
            if (!folder.startsWith("values")) x = x.replaceAll("\"@id/", "\"@+id/");
            Files.writeString(q, x);
          }
          else Files.copy(p, q);
        }
      }
      if (Files.isDirectory(out)) resDirs.add(out);
    }
    // inline macros (they may refer to other macros)
    if (!macros.isEmpty()) {
      Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
      for (Path out : resDirs) try (Stream<Path> s = Files.walk(out)) {
        for (Path p : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
          String x = Files.readString(p), y = x;
          for (int i = 0; i < 10 && y.contains("@macro/"); i++)
            y = use.matcher(y).replaceAll(mr -> Matcher.quoteReplacement(macros.getOrDefault(mr.group(1), mr.group())));
          if (!y.equals(x)) Files.writeString(p, y);
        }
      }
    }
    Path rDir = t.resolve("generated-sources/r");
    deleteTree(rDir); Files.createDirectories(rDir);
    Path assets = base.resolve("src/main/assets"); Files.createDirectories(assets);
    List<String> cmd = new ArrayList<>(List.of(env("AAPT", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", fw,
        "-S", base.resolve("src/main/res").toString()));
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    cmd.addAll(List.of("-A", assets.toString(), "-J", rDir.toString(), "-F", t.resolve("resources.ap_").toString()));
    if (!extraPkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPkgs)); }
    System.out.println("[android-prep] " + aarFiles.size() + " AARs, " + resDirs.size() + " res dirs, " + macros.size()
        + " macros inlined; extra R packages: " + extraPkgs);
    Process pr = new ProcessBuilder(cmd).inheritIO().start();
    if (pr.waitFor() != 0) { System.err.println("aapt failed: " + String.join(" ", cmd)); System.exit(1); }
  }

  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  static final Pattern SIMPLE_ATTR = Pattern.compile("\\s*<attr\\s+name=\"([^\"]+)\"\\s*/>");

  static boolean dropLStar;

  static String fix(String x, Map<String, String> macros) {
    x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
         .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
    // <dimen>30%</dimen> (a fraction) is fine for aapt2 only
    x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    Matcher m = MACRO.matcher(x);
    while (m.find()) macros.put(m.group(1), m.group(2).trim());
    x = MACRO.matcher(x).replaceAll("");
    if (dropLStar)   // API 31 attr, unknown to framework-res 29 (but androidx.core then misses R.styleable.ColorStateListItem_android_lStar)
      x = x.replaceAll("\\s*<attr\\s+name=\"android:lStar\"\\s*/>", "").replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
    // a format on an android: attr reads as a redefinition to aapt 1
    x = x.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
         .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
    m = STYLEABLE.matcher(x);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      Set<String> seen = new HashSet<>();
      String body = SIMPLE_ATTR.matcher(m.group(2)).replaceAll(ar -> seen.add(ar.group(1)) ? Matcher.quoteReplacement(ar.group()) : "");
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static String env(String k, String d) { String v = System.getenv(k); return v == null || v.isEmpty() ? d : v; }

  static List<Path> list(Path dir, java.util.function.Predicate<Path> f) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) { return s.filter(f).sorted().collect(Collectors.toList()); }
  }

  // library classes that a stand-in in stubs/ replaces (with their inner classes): the served ones stay out
  static final List<String> REPLACED = List.of("com/klinker/android/send_message/Message",
      "com/klinker/android/send_message/Transaction", "com/klinker/android/send_message/BroadcastUtils");

  static boolean replaced(String entry) {
    for (String c : REPLACED) if (entry.equals(c + ".class") || entry.startsWith(c + "$")) return true;
    return false;
  }

  static void unzip(Path zip, Path dest) throws IOException { unzip(zip, dest, false); }

  // skipFramework: an AAR's own copies of framework classes (android.*, com.android.internal.*) stay out:
  // android-all provides them, and a copy in target/classes would shadow it
  static void unzip(Path zip, Path dest, boolean skipFramework) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path p = dest.resolve(e.getName()).normalize();
        if (!p.startsWith(dest) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
        if (skipFramework && (e.getName().startsWith("android/") || e.getName().startsWith("com/android/internal/"))) continue;
        if (skipFramework && replaced(e.getName())) continue;
        if (e.isDirectory()) { Files.createDirectories(p); continue; }
        Files.createDirectories(p.getParent());
        Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
    }
  }
}
