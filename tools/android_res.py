#!/usr/bin/env python3
"""Build step for the Android parts that Maven does not handle (run from the project root).

target/aar/*.aar (copied there by maven-dependency-plugin) are unpacked: every classes.jar
(and libs/*.jar) is merged into target/aar/aar-classes.jar for the class path, every res/
is made readable for Debian's aapt v1 (tools/fixres.py), and aapt links src/main/res with
them against framework-res.apk. It writes R.java for com.renvivo.app, cj.ad and each AAR
package to target/generated-sources/r, and target/app.ap_, the resources Robolectric loads.
"""
import os, re, shutil, subprocess, sys, zipfile

T = "target"
A = os.path.join(T, "aar")
FW = os.environ.get("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")

def main():
    res, packages, seen = [], [], set()
    with zipfile.ZipFile(os.path.join(A, "aar-classes.jar"), "w", zipfile.ZIP_DEFLATED) as out:
        for aar in sorted(f for f in os.listdir(A) if f.endswith(".aar")):
            d = os.path.join(A, aar[:-4])
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(A, aar)) as z:
                names = z.namelist()
                z.extractall(d, [n for n in names if n.startswith("res/") or n == "AndroidManifest.xml"])
                for jar in [n for n in names if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
                    z.extract(jar, d)
                    with zipfile.ZipFile(os.path.join(d, jar)) as j:
                        for e in j.infolist():
                            if e.filename not in seen and (not e.filename.startswith("META-INF/") or e.filename.endswith(".kotlin_module")):
                                seen.add(e.filename)
                                out.writestr(e, j.read(e))
            r = os.path.join(d, "res")
            if os.path.isdir(r) and os.listdir(r):
                manifest = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
                res.append(r)
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    subprocess.run([sys.executable, "tools/fixres.py", *res], check=True)
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for r in res:
        cmd += ["-S", r]
    cmd += ["--auto-add-overlay", "--extra-packages", ":".join(["cj.ad"] + packages),
            "-I", FW, "-F", os.path.join(T, "app.ap_")]
    subprocess.run(cmd, check=True)

if __name__ == "__main__":
    main()
