#!/usr/bin/env python3
"""Copies each unpacked AAR's res/ and patches what Debian's aapt (v1, API 29 framework) rejects.

usage: fix_aar_res.py AAR_DIR OUT_DIR FRAMEWORK_APK
Writes OUT_DIR/<aar>/ (patched res), OUT_DIR.packages (the AARs' packages, ':'-joined) and
OUT_DIR.aliases (styleable fields dropped here, for patch_r.py).
"""
import os, re, shutil, subprocess, sys

aar_dir, out_dir, framework = sys.argv[1:4]

# android: attributes public in the framework this aapt links against
dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
public_attrs = set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+): flags=0x4", dump))


def too_new(folder):
    return any(int(v) >= 30 for v in re.findall(r"-v(\d+)", folder))


packages, aliases = [], set()
for name in sorted(os.listdir(aar_dir)):
    src = os.path.join(aar_dir, name)
    manifest = os.path.join(src, "AndroidManifest.xml")
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
    res = os.path.join(src, "res")
    if not os.path.isdir(res) or not any(os.scandir(res)):
        continue
    dst = os.path.join(out_dir, name)
    shutil.copytree(res, dst, ignore=lambda d, names: [n for n in names if d == res and too_new(n)])

    files = [os.path.join(r, f) for r, _, fs in os.walk(dst) for f in fs if f.endswith(".xml")]
    texts = {f: open(f, encoding="utf-8").read() for f in files}

    # macros: inline every @macro/x, drop the <macro> definitions
    macros = {}
    for t in texts.values():
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
            macros[m.group(1)] = m.group(2).strip()
    ids = set()
    for f, t in texts.items():
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
        for _ in range(3):
            t = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)

        def styleable(m):
            body = m.group(2)
            def attr(a):
                n = a.group(1)
                if n not in public_attrs:
                    aliases.add("%s_android_%s=%s_%s" % (m.group(1), n, m.group(1), n))
                    return ""
                return '<attr name="android:%s"/>' % n
            body = re.sub(r'<attr [^>]*?name="android:(\w+)"[^>]*?/>', attr, body)
            body = re.sub(r'<attr [^>]*?name="android:(\w+)"[^>/]*>.*?</attr>', attr, body, flags=re.S)
            return '<declare-styleable name="%s">%s</declare-styleable>' % (m.group(1), body)
        t = re.sub(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', styleable, t, flags=re.S)
        t = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                   lambda m: m.group(0) if m.group(1) in public_attrs else "", t)
        t = re.sub(r'\s*android:(\w+)="[^"]*"',
                   lambda m: m.group(0) if m.group(1) in public_attrs or m.group(1) in ("id",) else "", t)
        ids.update(re.findall(r'"@id/([\w.]+)"', t))
        open(f, "w", encoding="utf-8").write(t)
    if ids:
        os.makedirs(os.path.join(dst, "values"), exist_ok=True)
        with open(os.path.join(dst, "values", "zz_ids.xml"), "w", encoding="utf-8") as out:
            out.write("<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))

open(out_dir + ".packages", "w").write(":".join(packages))
open(out_dir + ".aliases", "w").write("\n".join(sorted(aliases)) + "\n")
