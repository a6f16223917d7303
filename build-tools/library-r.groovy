// Runs in `process-sources`, after aapt. aapt wrote the app's R.java (all ids, final) and R.txt.
// Library bytecode refers to <library package>.R.<type>.<name>; write one small R class per
// library package holding exactly the symbols of that library's R.txt, with the app's ids.
// (aapt's --extra-packages would instead copy the whole app R into every package: ~2.7 MB each.)
File out = new File(project.build.directory, 'generated-sources/aapt')
Map<String, String[]> app = [:]
new File(project.build.directory, 'aapt/R.txt').eachLine('UTF-8') { l ->
    def p = l.split(' ', 4)
    app[p[1] + ' ' + p[2]] = p
}
String appPackage = (new File(project.basedir, 'src/main/AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
Map<String, Set<String>> byPackage = new TreeMap()
String spec = project.properties['aapt.libraryRTxt'] ?: ''
spec.split(File.pathSeparator).findAll { it }.each { e ->
    int i = e.indexOf('=')
    def keys = byPackage.computeIfAbsent(e.substring(0, i)) { new TreeSet() }
    new File(e.substring(i + 1)).eachLine('UTF-8') { l -> def p = l.split(' ', 4); if (p.length == 4) keys << (p[1] + ' ' + p[2]) }
}
int classes = 0
byPackage.each { pkg, keys ->
    if (pkg == appPackage) return
    Map<String, List<String>> byType = new TreeMap()
    keys.each { k ->
        def p = app[k]
        if (p == null) return   // a symbol of an older dependency version that the app does not have
        String decl = p[0] == 'int[]' ? "public static final int[] ${p[2]} = ${p[3]};" : "public static final int ${p[2]} = ${p[3]};"
        byType.computeIfAbsent(p[1]) { [] } << decl
    }
    File f = new File(out, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "package ${pkg};\n\n/** Generated from the library's R.txt with the app's resource ids. */\npublic final class R {\n  private R() {}\n"
        byType.each { type, decls ->
            w << "  public static final class ${type} {\n    private ${type}() {}\n"
            decls.each { w << '    ' << it << '\n' }
            w << '  }\n'
        }
        w << '}\n'
    }
    classes++
}
log.info("library-r.groovy: wrote ${classes} library R classes")
