#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources; args: ${project.basedir} ${project.build.directory}
# Before it, maven-dependency-plugin copied the AARs to target/aars (compile) and target/test-aars (test).
# 1) unzips each AAR, and its classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
#    which puts them on the compile and test class paths;
# 2) compiles the app's res/ together with the AARs' res/ with Debian's aapt into target/app.ap_
#    (read by Robolectric) and R.java for the app package and for every AAR package with resources.
set -euo pipefail
base=$1; out=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "aapt.sh: needs Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1; }

explode() { # explode() AAR-DIR CLASSES-DIR
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$out/aars" "$out/classes"
explode "$out/test-aars" "$out/test-classes"

res=(-S "$base/src/main/res")     # app first: the leftmost -S wins
pkgs=()
for d in "$out"/aars/*/; do
  if [ -d "$d/res" ]; then res+=(-S "${d%/}/res"); fi
  # an R class is needed for each AAR whose R.txt is not empty
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt.sh: R for app + $(( $(tr -cd : <<<"$extra" | wc -c) + 1 )) AAR packages, $(( ${#res[@]} / 2 )) res dirs -> $out/app.ap_"
aapt package -f -m --auto-add-overlay -I "$fw" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$out/app.ap_"
