#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2 (package aapt): compiles src/main/res and the res/ of
# every AAR in android-libs/target/aars, links them with the ids that the committed R.java files hold
# (--stable-ids), and writes the R classes of the libraries and Robolectric's test_config.properties.
# Usage: build-res.sh PROJECT_ROOT TARGET_DIR
set -euo pipefail
root=$(cd "$1" && pwd); target=$2; out=$target/res
rm -rf "$out/aars" "$out/flat" "$out/gen"; mkdir -p "$out/aars" "$out/flat" "$out/gen" "$out/fw"

# Framework resources of API 31 (Debian's framework-res.apk is API 29 and lacks what core and material use).
(cd "$out/fw" && unzip -qo ../framework.jar AndroidManifest.xml resources.arsc && rm -f ../framework.zip && zip -q ../framework.zip AndroidManifest.xml resources.arsc)

packages=(); libs=()
for aar in "$root"/android-libs/target/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/aars/$name
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$pkg" = coil.base ] || packages+=("$pkg")
  # This aapt2 does not know <macro>: put each macro's value where it is used, and drop the macros.
  if grep -rqs '<macro ' "$dir/res"; then
    python3 - "$dir/res" <<'PY'
import glob, re, sys
files = glob.glob(sys.argv[1] + "/values*/*.xml")
macro = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
values = {}
for f in files:
    values.update(macro.findall(open(f, encoding="utf-8").read()))
def expand(v):
    while v.startswith("@macro/"):
        v = values[v[7:]]
    return v
for f in glob.glob(sys.argv[1] + "/*/*.xml"):
    text = open(f, encoding="utf-8").read()
    new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: expand("@macro/" + m.group(1)), macro.sub("", text))
    if new != text:
        open(f, "w", encoding="utf-8").write(new)
PY
  fi
  aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
  libs+=(-R "$out/flat/$name.zip")
done
aapt2 compile --dir "$root/src/main/res" -o "$out/flat/app.zip"

# The ids that the code holds, from the committed R classes.
python3 - "$root/src/main/java" > "$out/stable-ids.txt" <<'PY'
import re, sys
for path in ("com/alex/biogranapp/R.java", "coil/base/R.java"):
    kind = None
    for line in open(sys.argv[1] + "/" + path, encoding="utf-8"):
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != "R":
            kind = m.group(1)
        m = re.search(r'int (\w+) = (0x[0-9a-f]+);', line)
        if m:
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            print(f"com.alex.biogranapp:{kind}/{name} = {m.group(2)}")
PY

aapt2 link -o "$out/res.apk" -I "$out/framework.zip" --manifest "$root/src/main/AndroidManifest.xml" \
  "${libs[@]}" -R "$out/flat/app.zip" --auto-add-overlay --non-final-ids --java "$out/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids "$out/stable-ids.txt"
rm "$out/gen/com/alex/biogranapp/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/res.apk
android_custom_package=com.alex.biogranapp
PROPS
