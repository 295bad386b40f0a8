#!/usr/bin/env python3
"""Gives back to each R.java the styleable indexes of android: attributes that fix_aar_res.py dropped
(the library code still reads them), pointing each at the library's own attribute of the same name.

usage: patch_r.py R_DIR ALIASES_FILE
"""
import os, re, sys

r_dir, alias_file = sys.argv[1:3]
aliases = [l.split("=") for l in open(alias_file).read().split() if "=" in l]
for root, _, files in os.walk(r_dir):
    for f in files:
        if f != "R.java":
            continue
        path = os.path.join(root, f)
        text = open(path, encoding="utf-8").read()
        added = []
        for missing, own in aliases:
            if re.search(r"\bint %s\b" % missing, text):
                continue
            m = re.search(r"public static (?:final )?int %s\s*=\s*(\d+);" % own, text)
            if m:
                added.append("public static final int %s=%s;" % (missing, m.group(1)))
        if added:
            text = text.replace("public static final class styleable {",
                                "public static final class styleable {\n" + "\n".join(added), 1)
            open(path, "w", encoding="utf-8").write(text)
