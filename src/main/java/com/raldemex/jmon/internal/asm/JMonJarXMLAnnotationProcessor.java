package com.raldemex.jmon.internal.asm;

import com.raldemex.epl.plugin.annotation.EPLPlugin;
import com.raldemex.jmon.annotation.Application;
import com.raldemex.jmon.annotation.EventType;
import com.raldemex.jmon.annotation.MonitorType;
import com.raldemex.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Comment;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Builds the JMon deployment descriptor (META-INF/jmon-jar.xml) from the annotations of compiled
 * classes, reading the class files with ASM so that no class is loaded.
 * <p>
 * <code>@Application</code> (on a class or a package) gives the application data,
 * <code>@EventType</code>, <code>@MonitorType</code> and <code>@EPLPlugin</code> the application
 * classes. A blank name stands for the fully qualified class name.
 */
public class JMonJarXMLAnnotationProcessor {
	private static final Logger logger = Logger.getLogger(JMonJarXMLAnnotationProcessor.class);

	private static final String DESCRIPTOR_NAME = "META-INF/jmon-jar.xml";
	private static final String CLASS_SUFFIX = ".class";

	// The same banner and DOCTYPE as com.raldemex.jmon.internal.xml.Elements, whose constants are
	// package-private.
	private static final String COMMENT_BANNER = "Raldemex JMon application deployment descriptor";
	private static final String PUBLIC_ID = "-//Raldemex, Inc.//DTD Java Monitors 1.2//EN";
	private static final String SYSTEM_ID = "http://www.dtd-host.example/dtd/jmon-jar_1_2.dtd";

	/**
	 * ASM reports annotations by type descriptor (L...;), so the annotation types are compared by
	 * descriptor and never loaded.
	 */
	private static final String DESC_APPLICATION = Type.getDescriptor(Application.class);
	private static final String DESC_EVENT = Type.getDescriptor(EventType.class);
	private static final String DESC_MONITOR = Type.getDescriptor(MonitorType.class);
	private static final String DESC_PLUGIN = Type.getDescriptor(EPLPlugin.class);

	/**
	 * Annotation data collected from the class files, in the order they were read.
	 */
	private static class Collected {
		Map<String, Object> application;
		String applicationClass;
		final List<String[]> events = new ArrayList<String[]>();
		final List<String[]> plugins = new ArrayList<String[]>();
		final List<String[]> monitors = new ArrayList<String[]>();

		void add(byte[] classBytes) {
			// Only the class header and annotations are needed, so method bodies, debug data and
			// frames are skipped.
			new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
				private String className;

				@Override
				public void visit(int version, int access, String name, String signature,
						String superName, String[] interfaces) {
					// Internal names use '/', so a/b/C becomes a.b.C. A package annotation comes
					// from package-info.class, giving a name ending in ".package-info".
					className = name.replace('/', '.');
				}

				@Override
				public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
					if (!DESC_APPLICATION.equals(descriptor) && !DESC_EVENT.equals(descriptor)
							&& !DESC_MONITOR.equals(descriptor) && !DESC_PLUGIN.equals(descriptor)) {
						// Returning null makes ASM skip this annotation's values.
						return null;
					}
					final String annotation = descriptor;
					final Map<String, Object> values = new HashMap<String, Object>();
					return new AnnotationVisitor(Opcodes.ASM9) {
						@Override
						public void visit(String name, Object value) {
							// Only values set in the source reach this callback; a member left at
							// its default is absent, and text turns it into "". Enum, array and
							// nested annotation values use other callbacks and are dropped.
							values.put(name, value);
						}

						@Override
						public void visitEnd() {
							// visitEnd comes after all values, so the map is complete when passed
							// on.
							found(annotation, className, values);
						}
					};
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		}

		void found(String annotation, String className, Map<String, Object> values) {
			logger.debug("JMonJarXMLAnnotationProcessor - found " + annotation + " on " + className);
			if (DESC_APPLICATION.equals(annotation)) {
				// Only one @Application is allowed over all classes read; a second fails the whole
				// run.
				if (application != null) {
					throw new IllegalStateException("@Application found on both " + applicationClass
							+ " and " + className);
				}
				application = values;
				applicationClass = className;
				return;
			}
			String name = text(values, "name");
			// Layout is name (the class name when blank), class, description, and addEntries reads
			// it in that order. A missing name becomes "" through text, so trim never sees null.
			String[] entry = { name.trim().length() == 0 ? className : name, className, text(values, "description") };
			if (DESC_EVENT.equals(annotation)) {
				events.add(entry);
			} else if (DESC_MONITOR.equals(annotation)) {
				monitors.add(entry);
			} else {
				plugins.add(entry);
			}
		}

		Document toDocument() throws Exception {
			// Fails without an @Application. Events, plugins and monitors may all be empty.
			if (application == null) {
				throw new Exception("No class or package annotated with @" + Application.class.getName() + " was found.");
			}
			Document document = new Document();
			document.addContent(new Comment(COMMENT_BANNER));
			Element root = new Element("jmon-jar");
			document.setRootElement(root);
			document.setDocType(new DocType("jmon-jar", PUBLIC_ID, SYSTEM_ID));
			// Every child is written, and a member that was not set gives an empty element.
			for (String child : new String[] { "name", "version", "author", "company", "description", "classpath" }) {
				root.addContent(new Element(child).setText(text(application, child)));
			}
			Element classes = new Element("application-classes");
			root.addContent(classes);
			// Events, then plugins, then monitors, each in the order its classes were read.
			addEntries(classes, events, "event");
			addEntries(classes, plugins, "plugin");
			addEntries(classes, monitors, "monitor");
			return document;
		}

		private static void addEntries(Element parent, List<String[]> entries, String kind) {
			for (String[] entry : entries) {
				Element element = new Element(kind);
				element.addContent(new Element(kind + "-name").setText(entry[0]));
				element.addContent(new Element(kind + "-class").setText(entry[1]));
				element.addContent(new Element("description").setText(entry[2]));
				parent.addContent(element);
			}
		}

		private static String text(Map<String, Object> values, String name) {
			Object value = values.get(name);
			return value == null ? "" : value.toString();
		}
	}

	public JMonJarXMLAnnotationProcessor() {
	}

	/**
	 * Builds the descriptor from the class files in a directory.
	 *
	 * @param directory the directory holding the class files (in their package directories when
	 *            recursive)
	 * @param recursive true to visit the sub-directories too
	 * @param outputFile the file to write the descriptor to, or null for standard output
	 * @throws Exception if the directory cannot be read, a class file cannot be parsed or no
	 *             <code>@Application</code> is found
	 */
	public void processDirectory(File directory, boolean recursive, File outputFile) throws Exception {
		if (!directory.isDirectory()) {
			throw new FileNotFoundException("Not a directory: " + directory.getAbsolutePath());
		}
		List<File> classFiles = new ArrayList<File>();
		listClassFiles(directory, recursive, classFiles);
		// Sorted by path, so the entry order does not depend on the order the file system lists
		// files.
		Collections.sort(classFiles);
		Collected collected = new Collected();
		for (File classFile : classFiles) {
			collected.add(Files.readAllBytes(classFile.toPath()));
		}
		Document document = collected.toDocument();
		if (outputFile == null) {
			write(document, System.out);
			// Flushed, not closed, so standard output stays usable.
			System.out.flush();
		} else {
			OutputStream out = new FileOutputStream(outputFile);
			try {
				write(document, out);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Builds the descriptor from the class files in a jar and writes it into that jar as
	 * META-INF/jmon-jar.xml, replacing any earlier one; the other entries are kept unchanged.
	 *
	 * @param jarFile the jar, changed in place
	 * @throws Exception if the jar cannot be read or written, or no <code>@Application</code> is found
	 */
	public void processJar(File jarFile) throws Exception {
		Collected collected = new Collected();
		ZipFile zip = new ZipFile(jarFile);
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Resources and directories are not read; only class files carry the annotations.
				if (!entry.isDirectory() && entry.getName().endsWith(CLASS_SUFFIX)) {
					collected.add(readAll(zip, entry));
				}
			}
			Document document = collected.toDocument();

			// Made beside the jar, so the final move can be a rename within one file system.
			File tempFile = File.createTempFile("jmon", ".jar", jarFile.getAbsoluteFile().getParentFile());
			try {
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempFile));
				try {
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
						ZipEntry entry = e.nextElement();
						// The old descriptor is dropped here and the new one is appended last, so
						// the jar never holds two.
						if (DESCRIPTOR_NAME.equals(entry.getName())) {
							continue;
						}
						// A fresh entry rather than the original, whose stored compressed size
						// need not match the recompressed data. Only the name and time are kept.
						ZipEntry copy = new ZipEntry(entry.getName());
						copy.setTime(entry.getTime());
						out.putNextEntry(copy);
						if (!entry.isDirectory()) {
							out.write(readAll(zip, entry));
						}
						out.closeEntry();
					}
					out.putNextEntry(new ZipEntry(DESCRIPTOR_NAME));
					write(document, out);
					out.closeEntry();
				} finally {
					out.close();
				}
				// Closed before the move, so the jar is not held open while it is replaced. The
				// second close in the outer finally then has no effect.
				zip.close();
				Files.move(tempFile.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// After a successful move the temp file is gone and this just returns false. On
				// failure it removes the partial copy.
				tempFile.delete();
			}
		} finally {
			zip.close();
		}
		logger.info("JMonJarXMLAnnotationProcessor - wrote " + DESCRIPTOR_NAME + " into " + jarFile.getAbsolutePath());
	}

	private static void listClassFiles(File directory, boolean recursive, List<File> result) throws IOException {
		File[] files = directory.listFiles();
		// listFiles gives null on an I/O error; this is reported rather than treated as an empty
		// directory.
		if (files == null) {
			throw new IOException("Cannot list directory: " + directory.getAbsolutePath());
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					listClassFiles(file, true, result);
				}
			} else if (file.getName().endsWith(CLASS_SUFFIX)) {
				result.add(file);
			}
		}
	}

	private static byte[] readAll(ZipFile zip, ZipEntry entry) throws IOException {
		InputStream in = zip.getInputStream(entry);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static void write(Document document, OutputStream out) throws IOException {
		// Pretty format with UTF-8 and '\n', so the output is the same on every platform.
		new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8").setLineSeparator("\n")).output(document, out);
	}
}
