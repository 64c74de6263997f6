# Puts the AARs' classes on the class path; Debian's aapt makes R.java and the resource apk.
set -e
cd target
mkdir -p classes gen
res=() pkgs=()
for f in dependency/*.aar; do
  d=aar/$(basename "$f" .aar) && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res") && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
