#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): Android resources and AAR classes.

- unpacks each AAR in target/aars: classes into target/classes, res/ into target/aar-res;
- writes target/res-gen/values/public.xml from the hand-written R.java (for the names src/main/res
  defines) and ids.xml for the @+id names the layouts use, so aapt keeps R.java's ids;
- links everything with Debian's aapt into target/app.ap_ and writes the libraries' R classes;
- tells Robolectric where the manifest and the compiled resources are.
Usage: android-resources.py FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile
from xml.etree import ElementTree

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/ai/zalrovo/board/R.java")
PACKAGE = "ai.zalrovo.board"
framework = sys.argv[1]


def run(*cmd):  # aapt's "ResourceType W" lines about android:lStar are expected noise
    done = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    sys.stderr.write("".join(l for l in done.stderr.splitlines(True) if "ResourceType W" not in l))
    done.check_returncode()


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


# 1. AARs: classes into target/classes, res/ into an overlay each, package names for library R classes.
classes = os.path.join(T, "classes")
os.makedirs(classes, exist_ok=True)
aar_res, packages = [], []
for aar in sorted(os.listdir(os.path.join(T, "aars"))):
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(T, "aars", aar)) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(T, "aar-jars", name + "-" + os.path.basename(entry))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as out:
                    out.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [e for e in j.namelist()  # Kotlin finds top-level functions by module files
                                           if not e.startswith("META-INF") or e.endswith(".kotlin_module")])
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1))
        res_entries = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if res_entries:
            target = fresh(os.path.join(T, "aar-res", name))
            z.extractall(target, res_entries)
            aar_res.append(os.path.join(target, "res"))
for res in aar_res:  # aapt 1 wants <item type="id"> for <id>, and no format on android: attrs
    values = os.path.join(res, "values")
    for f in os.listdir(values) if os.path.isdir(values) else []:
        path = os.path.join(values, f)
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)

# 2. android:lStar (API 31) is missing from API 29's framework-res: a second include package gives it.
lstar = fresh(os.path.join(T, "lstar"))
os.makedirs(os.path.join(lstar, "res/values"))
open(os.path.join(lstar, "AndroidManifest.xml"), "w").write(
    '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
open(os.path.join(lstar, "res/values/attrs.xml"), "w").write(
    '<resources>\n  <attr name="lStar" format="float"/>\n'
    '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
run("aapt", "package", "-f", "-x", "-M", os.path.join(lstar, "AndroidManifest.xml"),
    "-S", os.path.join(lstar, "res"), "-I", framework, "-F", os.path.join(lstar, "lstar.apk"))

# 3. public.xml from R.java for the names res/ defines; ids.xml for the layouts' @+id names.
fixed_ids, kind = {}, None
for line in open(R_JAVA, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"static int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m:
        fixed_ids[(kind, m.group(1))] = m.group(2)
defined, new_ids = set(), set()
for folder in os.listdir(RES) if os.path.isdir(RES) else []:
    kind = folder.split("-")[0]
    for f in os.listdir(os.path.join(RES, folder)):
        text = open(os.path.join(RES, folder, f), encoding="utf-8", errors="replace").read()
        new_ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind == "values":
            for item in ElementTree.fromstring(text):
                tag = item.get("type") if item.tag == "item" else item.tag
                defined.add(({"string-array": "array", "integer-array": "array"}.get(tag, tag), item.get("name")))
        else:
            defined.add((kind, f.split(".")[0]))
declared = {name for kind, name in defined if kind == "id"}
defined.update(("id", name) for name in new_ids)
gen = fresh(os.path.join(T, "res-gen"))
os.makedirs(os.path.join(gen, "values"))
publics = sorted('  <public type="%s" name="%s" id="%s"/>' % (kind, name, fixed_ids[(kind, name.replace(".", "_"))])
                 for kind, name in defined if (kind, name.replace(".", "_")) in fixed_ids)
with open(os.path.join(gen, "values/public.xml"), "w") as out:
    out.write("<resources>\n%s\n</resources>\n" % "\n".join(publics))
with open(os.path.join(gen, "values/ids.xml"), "w") as out:
    out.write("<resources>\n%s\n</resources>\n" % "\n".join(
        '  <item type="id" name="%s"/>' % n for n in sorted(new_ids - declared)))

# 4. Link: the app's resources over the AARs', library R classes beside the hand-written R.
apk = os.path.join(T, "app.ap_")
gen_src = fresh(os.path.join(T, "generated-sources/aapt"))
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", framework,
       "-I", os.path.join(lstar, "lstar.apk"), "-F", apk, "-J", gen_src, "-S", gen]
if os.path.isdir(RES):
    cmd += ["-S", RES]
for res in aar_res:
    cmd += ["-S", res]
if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
    cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
packages = sorted(set(packages) - {PACKAGE})
cmd += ["--extra-packages", ":".join(packages)]
run(*cmd)
os.remove(os.path.join(gen_src, *PACKAGE.split("."), "R.java"))  # R.java of src/main/java stays the R

# 5. Robolectric reads these three keys from the test class path.
config = os.path.join(T, "test-classes/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
              % (MANIFEST, apk, PACKAGE))
