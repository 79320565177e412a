#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources): stands in for the Android Gradle
plugin's part of the build, which Maven doesn't have.

1. Unpacks each AAR that maven-dependency-plugin listed (target/aars-main.txt, target/aars-test.txt):
   classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes), res/
   into target/aars/<name>/res, rewritten for Debian's aapt v1 (Android 10), which rejects parts of
   newer library resources.
2. Links src/main/res and the libraries' res with aapt into target/resources.ap_, writing the app's
   R.java and target/R.txt.
3. Writes an R class for each library package, holding only its own symbols (its R.txt) with the
   ids of the app's R.txt.
4. Writes com/android/tools/test_config.properties, through which Robolectric finds the linked app.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)


def read_list(name):
	path = os.path.join(target, name)
	text = open(path).read().strip() if os.path.exists(path) else ""
	return [p for p in text.split(os.pathsep) if p]


def unpack_classes(aar, into):
	os.makedirs(into, exist_ok=True)
	with zipfile.ZipFile(aar) as z:
		jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
		for jar in jars:
			with z.open(jar) as f, zipfile.ZipFile(f) as inner:
				for entry in inner.namelist():
					if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
						inner.extract(entry, into)


def too_new(folder):
	return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in folder.split("-")[1:])


def rewrite_values(text, macros):
	text = re.sub(r"<macro\b[^>]*>.*?</macro>\s*", "", text, flags=re.S)
	text = re.sub(r"<id\b([^>]*?)/>", r'<item type="id"\1/>', text)
	text = re.sub(r"<id\b([^>]*)>(.*?)</id>", r'<item type="id"\1>\2</item>', text, flags=re.S)
	text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
	text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
	# android:lStar is newer than aapt's framework: a stand-in attr keeps the styleable's field name.
	text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
	return text


def rewrite_file(text, in_values, macros):
	for name, value in macros.items():
		text = text.replace("@macro/" + name, value)
	text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
	if in_values:
		return rewrite_values(text, macros)
	return text.replace('"@id/', '"@+id/')


def unpack_res(aar, into):
	shutil.rmtree(into, ignore_errors=True)
	os.makedirs(into)
	package = None
	with zipfile.ZipFile(aar) as z:
		names = z.namelist()
		package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
		if "R.txt" in names:
			open(os.path.join(into, "R.txt"), "wb").write(z.read("R.txt"))
		res = [n for n in names if n.startswith("res/") and not n.endswith("/") and not too_new(n.split("/")[1])]
		macros = {}
		for n in res:
			if n.endswith(".xml") and n.split("/")[1].startswith("values"):
				for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode("utf-8")):
					macros[m.group(1)] = m.group(2).strip()
		for n in res:
			out = os.path.join(into, n)
			os.makedirs(os.path.dirname(out), exist_ok=True)
			data = z.read(n)
			if n.endswith(".xml"):
				data = rewrite_file(data.decode("utf-8"), n.split("/")[1].startswith("values"), macros).encode("utf-8")
			open(out, "wb").write(data)
	open(os.path.join(into, "package"), "w").write(package)


def unpack(aar, classes_dir):
	name = os.path.basename(aar)[:-len(".aar")]
	into = os.path.join(target, "aars", name)
	stamp = os.path.join(into, ".stamp")
	if not (os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar)
			and os.path.exists(os.path.join(classes_dir, ".aars", name))):
		unpack_res(aar, into)
		unpack_classes(aar, classes_dir)
		os.makedirs(os.path.join(classes_dir, ".aars"), exist_ok=True)
		open(os.path.join(classes_dir, ".aars", name), "w").close()
		open(stamp, "w").close()
	return into


def read_symbols(path):
	symbols = []
	for line in open(path):
		m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)", line.strip())
		if m:
			symbols.append(m.groups())
	return symbols


def write_r(package, symbols, values, generated):
	by_type = {}
	for kind, rtype, name, _ in symbols:
		value = values.get((rtype, name))
		if value is not None:
			by_type.setdefault(rtype, {})[name] = (kind, value)
	lines = ["package %s;" % package, "", "public final class R {"]
	for rtype in sorted(by_type):
		lines.append("\tpublic static final class %s {" % rtype)
		for name, (kind, value) in sorted(by_type[rtype].items()):
			lines.append("\t\tpublic static final %s %s = %s;" % (kind, name, value))
		lines.append("\t}")
	lines.append("}")
	out = os.path.join(generated, package.replace(".", "/"), "R.java")
	os.makedirs(os.path.dirname(out), exist_ok=True)
	open(out, "w").write("\n".join(lines) + "\n")


def main():
	main_aars = read_list("aars-main.txt")
	test_aars = [a for a in read_list("aars-test.txt") if a not in main_aars]
	libs = [unpack(a, os.path.join(target, "classes")) for a in main_aars]
	for a in test_aars:
		unpack(a, os.path.join(target, "test-classes"))

	generated = os.path.join(target, "generated-sources", "r")
	shutil.rmtree(generated, ignore_errors=True)
	os.makedirs(generated)
	cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
		"-J", generated, "-F", os.path.join(target, "resources.ap_"), "--output-text-symbols", target,
		"-S", os.path.join(base, "src/main/res")]
	for lib in libs:
		if os.path.isdir(os.path.join(lib, "res")):
			cmd += ["-S", os.path.join(lib, "res")]
	if os.path.isdir(os.path.join(base, "src/main/assets")):
		cmd += ["-A", os.path.join(base, "src/main/assets")]
	if subprocess.run(cmd).returncode != 0:
		sys.exit("aapt failed")

	values = {(rtype, name): value for _, rtype, name, value in read_symbols(os.path.join(target, "R.txt"))}
	packages = {}
	for lib in libs:
		rtxt = os.path.join(lib, "R.txt")
		package = open(os.path.join(lib, "package")).read()
		if os.path.exists(rtxt) and package != app_package:
			packages.setdefault(package, []).extend(read_symbols(rtxt))
	for package, symbols in packages.items():
		write_r(package, symbols, values, generated)

	os.makedirs(os.path.join(target, "tmp"), exist_ok=True)
	config = os.path.join(target, "test-classes", "com", "android", "tools")
	os.makedirs(config, exist_ok=True)
	with open(os.path.join(config, "test_config.properties"), "w") as f:
		f.write("android_merged_manifest=%s\n" % manifest)
		f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
		f.write("android_custom_package=%s\n" % app_package)


main()
