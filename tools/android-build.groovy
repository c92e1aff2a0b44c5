// Runs in Maven's initialize phase (gmavenplus, after dependency resolution).
// 1) every dependency of type aar: unpack to target/aar/<g>/<a>-<v>/, then point the Maven artifact at its
//    classes.jar with a jar handler, so compile, surefire and exec class paths all get it.
// 2) aapt: manifest + res + assets of the app and of every AAR -> target/resources.ap_, R.java for the app
//    package and every library package -> target/generated-sources/aapt.
// 3) target/test-classes/com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import java.util.jar.JarOutputStream

def log = log
def target = new File(project.build.directory)
def base = project.basedir
def aarRoot = new File(target, 'aar')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true; jarHandler.language = 'java'; jarHandler.extension = 'jar'
def libs = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def out = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(out, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        out.deleteDir(); out.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                if (e.isDirectory()) return
                def f = new File(out, e.name); f.parentFile.mkdirs()
                f.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
        stamp.text = a.file.path
    }
    def cj = new File(out, 'classes.jar')
    if (!cj.exists()) { new JarOutputStream(new FileOutputStream(cj)).close() }  // KMP stub AARs have none
    a.file = cj
    a.artifactHandler = jarHandler
    def libsDir = new File(out, 'libs')
    if (libsDir.isDirectory() && libsDir.listFiles().any { it.name.endsWith('.jar') })
        log.warn("AAR ${a} has libs/*.jar that are not on the class path: ${libsDir.list()}")
    def man = new File(out, 'AndroidManifest.xml')
    def m = (man.exists() ? man.text : '') =~ /package="([^"]+)"/
    libs << [artifact: a, pkg: m.find() ? m.group(1) : null, res: new File(out, 'res'), assets: new File(out, 'assets'), dir: out]
}

// ---- aapt ----
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def appAssets = new File(base, 'src/main/assets')
def genDir = new File(target, 'generated-sources/aapt')
def apk = new File(target, 'resources.ap_')
def appPkg = (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
def extraPkgs = libs.findAll { it.pkg && it.pkg != appPkg }.collect { it.pkg }.unique()
// library res, sanitized copies (see fixResDir) in target/aar-res
def resDirs = [appRes]
libs.findAll { it.res.isDirectory() }.each { l ->
    def copy = new File(target, "aar-res/${l.artifact.groupId}/${l.artifact.artifactId}")
    def stamp = new File(copy.path + '.done')
    if (!stamp.exists()) {
        copy.deleteDir(); copy.mkdirs()
        l.res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def t = new File(copy, l.res.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs(); t.bytes = f.bytes
        }
        fixResDir(copy)
        stamp.text = ''
    }
    resDirs << copy
}
genDir.deleteDir(); genDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', project.properties['android.framework.res'],
           '-F', apk.path, '-m', '-J', genDir.path, '--output-text-symbols', target.path,
           '-0', 'bin', '-0', 'tflite']
resDirs.each { cmd += ['-S', it.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
new File(target, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def text = p.inputStream.text
if (p.waitFor() != 0) { fail("aapt failed:\n" + text) }
genDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name != 'R.java') return
    def t = f.text
    if (t.contains('ColorStateListItem_lStar') && !t.contains('ColorStateListItem_android_lStar'))
        f.text = t.replaceFirst(/(public static (final )?int ColorStateListItem_lStar\s*=\s*(\w+);)/,
            '$1\n        public static final int ColorStateListItem_android_lStar = $3;')
}
if (text.trim()) log.info(text.trim().readLines().take(20).join('\n'))
// A hand-written R.java of the app wins over aapt's; check its ids against aapt's (public.xml pins them).
def handR = new File(base, "src/main/java/${appPkg.replace('.', '/')}/R.java")
if (handR.exists()) {
    def gen = new File(genDir, "${appPkg.replace('.', '/')}/R.java")
    def ids = [:]
    new File(target, 'R.txt').eachLine { l -> def f = l.split(' '); if (f[0] == 'int') ids["${f[1]}.${f[2]}"] = f[3] }
    def type = null
    handR.eachLine { l ->
        def t = (l =~ /class\s+(\w+)/); if (t.find() && t.group(1) != 'R') type = t.group(1)
        def f = (l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/)
        if (f.find() && type) {
            def want = ids["${type}.${f.group(1)}"]
            if (want == null) fail("R.java: ${type}.${f.group(1)} is not a resource")
            if (Long.decode(want) != Long.decode(f.group(2))) fail("R.java: ${type}.${f.group(1)}=${f.group(2)} but aapt gave ${want}; pin it in res/values/public.xml")
        }
    }
    gen.delete()
}
// ---- Robolectric ----
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
project.addCompileSourceRoot(genDir.path)
project.addCompileSourceRoot(new File(base, 'stubs/java').path)  // stand-ins, compiled with the app
log.info("AARs: ${libs.size()}, R packages: ${extraPkgs.size() + 1}, resource APK ${apk}")

def fail(String msg) { throw new org.apache.maven.plugin.MojoExecutionException(msg) }
// Library resources that name framework attributes newer than the framework-res aapt links against.
def fixResDir(File dir) {
    dir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.text, o = t
        t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')      // aapt2 syntax -> aapt v1
        t = t.replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
        // android:lStar (API 31) is unknown to framework-res API 29: drop it from declare-styleables;
        // the R field ColorStateListItem_android_lStar is re-added as an alias of ColorStateListItem_lStar below.
        t = t.replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        if (t != o) f.text = t
    }
}
