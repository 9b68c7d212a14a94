#!/usr/bin/env python3
"""Android steps that Maven can't do itself (shared/android-build.md), run in generate-sources:
unpacks the AARs' classes, compiles the resources with Debian's aapt into target/resources.ap_ and
the libraries' R classes, writes BuildConfig and Robolectric's test_config.properties.
Usage: android.py <target dir> <API base url>
"""
import io, os, re, shutil, subprocess, sys, zipfile

target, api_base_url = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.abspath(__file__))
generated = os.path.join(target, "generated-sources", "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(scope):
    folder = os.path.join(target, "aars", scope)
    return {name: os.path.join(folder, name) for name in sorted(os.listdir(folder))} if os.path.isdir(folder) else {}


main_aars = aars("main")
test_aars = {name: path for name, path in aars("test").items() if name not in main_aars}
packages, res_dirs, test_activities = [], [], []
for name, path in list(main_aars.items()) + list(test_aars.items()):
    classes = os.path.join(target, "classes" if name in main_aars else "test-classes")
    unpacked = os.path.join(target, "aar-res", name)
    with zipfile.ZipFile(path) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(aar.read(entry))).extractall(classes)
        manifest = aar.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        r_txt = aar.read("R.txt").decode() if "R.txt" in aar.namelist() else ""
        res = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
        if res or r_txt.strip():
            packages.append(package)
        if name.startswith("ui-test-manifest"):
            test_activities += re.findall(r"<activity.*?(?:/>|</activity>)", manifest, re.S)
        if res:
            shutil.rmtree(unpacked, ignore_errors=True)
            aar.extractall(unpacked, res)
            res_dirs.append(os.path.join(unpacked, "res"))

# aapt 1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
for res in res_dirs:
    for folder, _, files in os.walk(res):
        for file in files:
            path = os.path.join(folder, file)
            if not file.endswith(".xml"):
                continue
            text = original = open(path, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            if text != original:
                open(path, "w", encoding="utf-8").write(text)

# The manifest given to aapt also holds ui-test-manifest's activity, for createComposeRule().
manifest = open(os.path.join(root, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
merged = os.path.join(target, "AndroidManifest.xml")
with open(merged, "w", encoding="utf-8") as out:
    out.write(manifest.replace("</application>", "".join(test_activities) + "\n    </application>"))

r_out = os.path.join(target, "r-gen")
shutil.rmtree(r_out, ignore_errors=True)
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(r_out)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged,
           "-S", os.path.join(root, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
command += ["-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))),
            "-J", r_out, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)
# The app's own R.java is checked in with fixed ids; the libraries' R classes are compiled.
for folder, _, files in os.walk(r_out):
    for file in files:
        relative = os.path.relpath(os.path.join(folder, file), r_out)
        if relative != os.path.join("com", "talretec", "app", "R.java"):
            os.makedirs(os.path.dirname(os.path.join(generated, relative)), exist_ok=True)
            shutil.copy(os.path.join(r_out, relative), os.path.join(generated, relative))

version_code = re.search(r'android:versionCode="(\d+)"', manifest).group(1)
build_config = os.path.join(generated, "com", "talretec", "app", "BuildConfig.java")
os.makedirs(os.path.dirname(build_config), exist_ok=True)
with open(build_config, "w", encoding="utf-8") as out:
    out.write(f"""package com.talretec.app;

/** Build settings: API_BASE_URL from the Maven property api.base.url, VERSION_CODE from the manifest. */
public final class BuildConfig {{
  private BuildConfig() {{}}

  public static final String API_BASE_URL = "{api_base_url}";
  public static final int VERSION_CODE = {version_code};
}}
""")

tools = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(tools, exist_ok=True)
with open(os.path.join(tools, "test_config.properties"), "w") as out:
    out.write(f"android_merged_manifest={merged}\n"
              f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
              "android_custom_package=com.talretec.app\n")
