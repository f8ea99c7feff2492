/*
 * Performs a first installation when the version directory does not exist yet. It records an
 * installed version, asks the server for the package link and downloads the package through
 * Downloader. It then copies the extracted directory into the version directory and carries
 * selected keys over from the previous configuration. Finally it installs and starts the service
 * or launches the application directly, calls StepUtils.waitForStart and logs the version read
 * back. Each stage needs what the earlier ones wrote to the shared UpdateInfo and directories.
 * Small wrappers make one call each after filling a Linkage cell, and gQ is their decoding
 * bootstrap.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.ApplicationFiles;
import es.zensavia.transport.updater.util.ServerQueries;
import es.zensavia.transport.updater.util.StepUtils;

/**
 * Prepara la instalacion: copia el directorio extraido sobre el directorio
 * de trabajo y traslada la configuracion de la version anterior.
 */
public class InitialInstaller implements UpdateStep {
	private static final Logger log = LoggerFactory.getLogger(InitialInstaller.class);

	// Claves que se trasladan de la configuracion anterior.
	private static final String[] keys = {
			n$f.m(""),
			n$f.m(""),
			n$f.m(""),
			n$f.m(""),
			n$f.m(""),
			n$f.m(""),
			n$f.m(""),
			n$f.m("")
	};

	/**
	 * Returns true at once when the version directory already exists, so an existing install is
	 * left alone. Otherwise it returns true only after every stage finishes. An IOException or
	 * ConfigurationException from any stage, including one passed unchanged out of a wrapper, is
	 * logged and gives false. Other exceptions propagate.
	 */
	@Override
	public final boolean execute(UpdateInfo vo) {
		File dir = vo.getVersionDir();
		if (isPrepared(dir)) {
			log.debug(n$f.m(""), dir);
			return true;
		}
		try {
			logInfo(n$f.m(""));

			// The installed version is set before the package query, which receives the same
			// UpdateInfo.
			vo.setInstalledVersion(n$f.m(""));
			String url = ServerQueries.findPackageUrl(vo);
			// A link the URL constructor cannot parse raises MalformedURLException, an
			// IOException. The install then ends with false before any download.
			vo.setPackageUrl(new URL(url));

			logInfo(n$f.m(""));
			runSetup(new Downloader(vo));

			logInfo(n$f.m(""));
			// Copying must follow the download, and the configuration merge must follow the copy,
			// because copyConfig edits the configuration file inside the copied tree.
			copyFiles(vo);

			logInfo(n$f.m(""));
			copyConfig(vo);

			logInfo(n$f.m(""));
			// In service mode the service is installed and then started. Otherwise the application
			// is launched directly with the UpdateInfo.
			if (vo.isService()) {
				prepareUpdate();
				finishUpdate();
			} else {
				runFallback(vo);
			}

			logInfo(n$f.m(""));
			StepUtils.waitForStart();
			// The version is read back only after the start wait. It is logged at debug level and
			// again in the final info message.
			String version = ApplicationFiles.readVersion(vo);
			log.debug(n$f.m(""), version);
			// append takes an Object, so a null version is written as the text null.
			logInfo(finish(append(
					new StringBuilder(n$f.m("")), version)));

			return true;
		} catch (IOException | ConfigurationException e) {
			// getMessage may return null, which appendMessage also writes as null.
			logInfo(describe(appendMessage(
					new StringBuilder(n$f.m("")), messageOf(e))));
			log.error(n$f.m(""), e);
			return false;
		}
	}

	/**
	 * Localiza el directorio extraido y lo copia sobre el directorio de
	 * trabajo; en Linux marca el ejecutable.
	 */
	private static void copyFiles(UpdateInfo vo) throws IOException {
		File extracted = null;
		// Only a directory whose name equals the expected name qualifies. Names within one
		// directory are unique, so at most one entry matches and the listing order does not
		// matter.
		for (File f : (File[]) sources(vo.getUnpackedDir())) {
			if (isCandidate(f)
					&& matchesName(nameOf(f), n$f.m(""))) {
				extracted = f;
				break;
			}
		}
		// With no match, a FileNotFoundException carrying the unpacked directory's path is thrown,
		// and execute turns it into false.
		if (extracted == null) {
			log.error(n$f.m(""));
			throw new FileNotFoundException(pathOf(vo.getUnpackedDir()));
		} else {
			log.debug(n$f.m(""), pathOf(extracted));
		}

		File destino = vo.getVersionDir();
		// copyDirectory copies the whole tree, creating the destination if needed and overwriting
		// files that share a name. Files already in the destination but absent from the source
		// stay.
		FileUtils.copyDirectory(extracted, destino);

		// On Linux only, a file two levels below the destination is marked executable for its
		// owner. The boolean result is not checked.
		if (SystemUtils.IS_OS_LINUX) {
			File bin = new File(destino, n$f.m(""));
			makeExecutable(new File(bin,
					n$f.m("")), true);
		}
	}

	/**
	 * Traslada las claves conocidas de la configuracion anterior a la
	 * recien copiada.
	 */
	private static void copyConfig(UpdateInfo vo) throws ConfigurationException {
		log.debug(g$m.L(""));

		// The old configuration is read from the base directory and the new one from the version
		// directory. Each file sits in a subdirectory of its root.
		File prevDir = vo.getBaseDir();
		File prevCfg = new File(new File(prevDir, g$m.L("")),
				g$m.L(""));
		PropertiesConfiguration prevProps =
				new PropertiesConfiguration(prevCfg);

		File currentDir = vo.getVersionDir();
		File currentCfg = new File(
				new File(currentDir, g$m.L("")),
				g$m.L(""));
		PropertiesConfiguration currentProps =
				new PropertiesConfiguration(currentCfg);

		// Only keys present in the old file are copied, as strings. Absent keys keep whatever
		// value the freshly copied file has.
		for (String key : keys) {
			if (prevProps.containsKey(key)) {
				currentProps.setProperty(key,
						prevProps.getString(key));
			}
		}
		// save writes the merged properties back to the file in the version directory; the old
		// file is only read.
		currentProps.save();

		log.debug(g$m.L(""),
				describePath(currentCfg));
	}

	private static void logInfo(String message) {
		log.info(message);
	}

	// Bootstrap de los call sites: descifra la especificacion del metodo y
	// lo resuelve. Se busca por nombre desde bootstrapHandle().
	private static Object gQ(Object lookup, Object encodedKey, Object type, Object encodedSpec) {
		// attempt is set to 2 before anything can throw, so the loop runs once. Success returns a
		// call site; any exception leaves the loop and ends in a BootstrapMethodError without
		// cause.
		int attempt = 0;
		Exception lastError = null;
		while (attempt == 0) {
			MethodHandle target;
			try {
				attempt = 2;
				int mixA = 0;
				int mixB = 0;
				int mixC = 0;
				int mixD = 0;
				int[] key = new int[4];
				int keyAttempt = 0;
				Exception keyError = null;
				char[] keyChars;
				// The first pass tries the char[] cast. keyAttempt is already 2 when that fails,
				// so the next pass takes the String form. Any other type throws
				// ClassCastException, which fails the bootstrap.
				while (true) {
					if (keyAttempt != 0) {
						keyChars = ((String) encodedKey).toCharArray();
						break;
					}
					try {
						keyAttempt = 2;
						keyChars = (char[]) encodedKey;
					} catch (Exception castError) {
						keyError = castError;
						continue;
					}
					break;
				}
				// Packs eight key characters into four ints, with the odd-indexed character in the
				// high half. A key shorter than eight characters throws here.
				key[0] = keyChars[1] << 16 | keyChars[0];
				key[1] = keyChars[3] << 16 | keyChars[2];
				key[2] = keyChars[5] << 16 | keyChars[4];
				key[3] = keyChars[7] << 16 | keyChars[6];
				int specAttempt = 0;
				Exception specError = null;
				char[] spec;
				// The spec uses the same fallback. A char[] spec is decoded in place and
				// overwritten, while a String is copied first.
				while (true) {
					if (specAttempt != 0) {
						spec = ((String) encodedSpec).toCharArray();
						break;
					}
					try {
						specAttempt += 2;
						spec = (char[]) encodedSpec;
					} catch (Exception castError) {
						specError = castError;
						continue;
					}
					break;
				}
				int length = spec.length;
				// The mix words carry over between blocks, so decoding must run in order from the
				// first character. Every eight characters they are stirred by 48 rounds in two
				// independent pairs.
				for (int index = 0; index < length; index++) {
					if ((index % 8) == 0) {
						for (int round = 0; round <= 47; round++) {
							mixB += mixA
									+ (mixA << 6 ^ mixA >> 8)
									+ (key[(round % 4)] + round);
							mixA += mixB
									+ (mixB << 6 ^ mixB >> 8)
									+ (key[(round % 4)] + round);
							mixD += mixC
									+ (mixC << 6 ^ mixC >> 8)
									+ (key[(round % 4)] + round);
							mixC += mixD
									+ (mixD << 6 ^ mixD >> 8)
									+ (key[(round % 4)] + round);
						}
					}
					// Positions 0-3 and 4-7 of a block get the same masks: the high 16 bits of
					// mixA, the low 16 of mixB, the high bits of mixC and the low bits of mixD.
					switch (index % 8) {
					case 0:
						spec[index] = (char) (mixA >> 16 ^ spec[index]);
						break;
					case 1:
						spec[index] = (char) (mixB ^ spec[index]);
						break;
					case 2:
						spec[index] = (char) (mixC >> 16 ^ spec[index]);
						break;
					case 3:
						spec[index] = (char) (mixD ^ spec[index]);
						break;
					case 4:
						spec[index] = (char) (mixA >> 16 ^ spec[index]);
						break;
					case 5:
						spec[index] = (char) (mixB ^ spec[index]);
						break;
					case 6:
						spec[index] = (char) (mixC >> 16 ^ spec[index]);
						break;
					case 7:
						spec[index] = (char) (mixD ^ spec[index]);
						break;
					default:
						break;
					}
				}
				// The decoded layout is: [0] call kind, [1] owner name length L, owner from index
				// 2, member name length at L+2, name from L+3, and descriptor to the end. For L =
				// 10 and a name length of 4, the owner is chars 2-11, the name chars 13-16 and the
				// descriptor starts at 17.
				Class owner = Class.forName(
						new String(spec, 2, spec[1]));
				MethodHandle resolved;
				// A first character of 184 selects a static method; any other value links a
				// virtual method on the owner.
				switch (spec[0]) {
				case 184:
					resolved = ((MethodHandles.Lookup) lookup)
							.findStatic(owner,
									new String(spec, 3 + spec[1],
											spec[2 + spec[1]]),
									MethodType.fromMethodDescriptorString(
											new String(spec,
													spec[2 + spec[1]]
															+ spec[1] + 3,
													spec.length
															- (spec[2 + spec[1]]
																	+ spec[1] + 3)),
											InitialInstaller.class
													.getClassLoader()));
					break;
				default:
					resolved = ((MethodHandles.Lookup) lookup)
							.findVirtual(owner,
									new String(spec, 3 + spec[1],
											spec[2 + spec[1]]),
									MethodType.fromMethodDescriptorString(
											new String(spec,
													spec[2 + spec[1]]
															+ spec[1] + 3,
													spec.length
															- (spec[2 + spec[1]]
																	+ spec[1] + 3)),
											InitialInstaller.class
													.getClassLoader()));
					break;
				}
				// asType fits the handle to the call site's type. A mismatch throws and, like any
				// failure above, ends the loop.
				target = resolved.asType((MethodType) type);
			} catch (Exception error) {
				lastError = error;
				continue;
			}
			return new ConstantCallSite(target);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Uses cell 0. Returns true when the path exists as a file or directory; execute uses this to
	 * skip the install.
	 */
	private static boolean isPrepared(Object dir) {
		Linkage l = Linkage.cells.get(0);
		if (l == null) {
			try {
				l = Linkage.keep(0,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToBoolean(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(0, null, k);
			}
		}
		try {
			return ((File) dir).exists();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/** Handle del metodo de bootstrap, comun a todos los call sites. */
	private static MethodHandle bootstrapHandle() {
		// The bootstrap is looked up once into cell 1. A failed lookup is converted by failure,
		// and get() rethrows the stored error on every call.
		Linkage l = Linkage.cells.get(1);
		if (l == null) {
			try {
				l = Linkage.keep(1,
						MethodHandles.lookup().findStatic(InitialInstaller.class,
								"",
								typeBootstrap()),
						null);
			} catch (ReflectiveOperationException k) {
				l = Linkage.keep(1, null, Linkage.failure(k));
			} catch (LinkageError k) {
				l = Linkage.keep(1, null, k);
			}
		}
		return (MethodHandle) l.get();
	}

	// (Object, Object, Object, Object)Object
	private static MethodType typeBootstrap() {
		Class<?>[] p = new Class<?>[] {Object.class, Object.class,
				Object.class, Object.class};
		return MethodType.methodType(Object.class, p);
	}

	// (Object)boolean
	private static MethodType typeObjectToBoolean() {
		Class<?>[] p = new Class<?>[1];
		p[0] = Object.class;
		return MethodType.methodType(boolean.class, p);
	}

	/**
	 * Uses cell 2. Runs the Downloader built from the UpdateInfo; its exceptions, checked or not,
	 * leave unchanged through pass.
	 */
	private static void runSetup(Object setup) {
		Linkage l = Linkage.cells.get(2);
		if (l == null) {
			try {
				l = Linkage.keep(2,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToVoid(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(2, null, k);
			}
		}
		try {
			((Downloader) setup).downloadPackage();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	// (Object)void
	private static MethodType typeObjectToVoid() {
		Class<?>[] p = new Class<?>[1];
		p[0] = Object.class;
		return MethodType.methodType(void.class, p);
	}

	/**
	 * Uses cell 3. Installs the service; execute calls it just before finishUpdate.
	 */
	private static void prepareUpdate() {
		Linkage l = Linkage.cells.get(3);
		if (l == null) {
			try {
				l = Linkage.keep(3,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeNoArgsVoid(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(3, null, k);
			}
		}
		try {
			ServiceControl.installService();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	// ()void
	private static MethodType typeNoArgsVoid() {
		Class<?>[] p = new Class<?>[0];
		return MethodType.methodType(void.class, p);
	}

	/**
	 * Uses cell 4. Starts the service installed by prepareUpdate.
	 */
	private static void finishUpdate() {
		Linkage l = Linkage.cells.get(4);
		if (l == null) {
			try {
				l = Linkage.keep(4,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeNoArgsVoid(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(4, null, k);
			}
		}
		try {
			ServiceControl.startService();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Uses cell 5. Launches the application directly when not running as a service; the cast
	 * requires an UpdateInfo.
	 */
	private static void runFallback(Object vo) {
		Linkage l = Linkage.cells.get(5);
		if (l == null) {
			try {
				l = Linkage.keep(5,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToVoid(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(5, null, k);
			}
		}
		try {
			ServiceControl.launch((UpdateInfo) vo);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Uses cell 6. Produces the success message text from the builder.
	 */
	private static String finish(Object version) {
		Linkage l = Linkage.cells.get(6);
		if (l == null) {
			try {
				l = Linkage.keep(6,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToString(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(6, null, k);
			}
		}
		try {
			return ((StringBuilder) version).toString();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	// (Object)String
	private static MethodType typeObjectToString() {
		Class<?>[] p = new Class<?>[1];
		p[0] = Object.class;
		return MethodType.methodType(String.class, p);
	}

	/**
	 * Uses cell 7. Appends through StringBuilder.append(Object) and returns the same builder,
	 * which allows chaining.
	 */
	private static StringBuilder append(Object sb, Object text) {
		Linkage l = Linkage.cells.get(7);
		if (l == null) {
			try {
				l = Linkage.keep(7,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectsToBuilder(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(7, null, k);
			}
		}
		try {
			return ((StringBuilder) sb).append(text);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	// (Object, Object)StringBuilder
	private static MethodType typeObjectsToBuilder() {
		Class<?>[] p = new Class<?>[] {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, p);
	}

	/**
	 * Uses cell 8. Produces the failure message text.
	 */
	private static String describe(Object sb) {
		Linkage l = Linkage.cells.get(8);
		if (l == null) {
			try {
				l = Linkage.keep(8,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToString(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(8, null, k);
			}
		}
		try {
			return ((StringBuilder) sb).toString();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static StringBuilder appendMessage(
			Object sb, Object message) {
		Linkage l = Linkage.cells.get(9);
		if (l == null) {
			try {
				l = Linkage.keep(9,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectsToBuilder(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(9, null, k);
			}
		}
		try {
			return ((StringBuilder) sb).append(message);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Uses cell 10. Returns the exception's message, which may be null.
	 */
	private static String messageOf(Object e) {
		Linkage l = Linkage.cells.get(10);
		if (l == null) {
			try {
				l = Linkage.keep(10,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToString(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(10, null, k);
			}
		}
		try {
			return ((Throwable) e).getMessage();
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Uses cell 11. listFiles returns null when the path is not a readable directory.
	 */
	private static Object sources(Object dir) {
		Linkage l = Linkage.cells.get(11);
		if (l == null) {
			try {
				l = Linkage.keep(11,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToObject(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(11, null, k);
			}
		}
		try {
			return ((File) dir).listFiles();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	// (Object)Object
	private static MethodType typeObjectToObject() {
		Class<?>[] p = new Class<?>[1];
		p[0] = Object.class;
		return MethodType.methodType(Object.class, p);
	}

	/**
	 * Uses cell 12. Returns true only for an existing directory.
	 */
	private static boolean isCandidate(Object f) {
		Linkage l = Linkage.cells.get(12);
		if (l == null) {
			try {
				l = Linkage.keep(12,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToBoolean(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(12, null, k);
			}
		}
		try {
			return ((File) f).isDirectory();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Uses cell 13. Exact, case-sensitive comparison; a null name throws NullPointerException
	 * through pass.
	 */
	private static boolean matchesName(Object name, Object expected) {
		Linkage l = Linkage.cells.get(13);
		if (l == null) {
			try {
				l = Linkage.keep(13,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectsToBoolean(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(13, null, k);
			}
		}
		try {
			return ((String) name).equals(expected);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	// (Object, Object)boolean
	private static MethodType typeObjectsToBoolean() {
		Class<?>[] p = new Class<?>[] {Object.class, Object.class};
		return MethodType.methodType(boolean.class, p);
	}

	/**
	 * Uses cell 14. Returns the last path element only.
	 */
	private static String nameOf(Object f) {
		Linkage l = Linkage.cells.get(14);
		if (l == null) {
			try {
				l = Linkage.keep(14,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToString(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(14, null, k);
			}
		}
		try {
			return ((File) f).getName();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Uses cell 15. Supplies the absolute path for log and exception messages.
	 */
	private static String pathOf(Object f) {
		Linkage l = Linkage.cells.get(15);
		if (l == null) {
			try {
				l = Linkage.keep(15,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToString(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(15, null, k);
			}
		}
		try {
			return ((File) f).getAbsolutePath();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	/**
	 * Uses cell 16. Grants execute permission to the owner only, and returns false when the change
	 * could not be made.
	 */
	private static boolean makeExecutable(Object f, boolean value) {
		Linkage l = Linkage.cells.get(16);
		if (l == null) {
			try {
				l = Linkage.keep(16,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectBooleanToBoolean(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(16, null, k);
			}
		}
		try {
			return ((File) f).setExecutable(value);
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}

	// (Object, boolean)boolean
	private static MethodType typeObjectBooleanToBoolean() {
		Class<?>[] p = new Class<?>[] {Object.class, boolean.class};
		return MethodType.methodType(boolean.class, p);
	}

	/**
	 * Uses cell 17. Supplies the absolute path of the saved configuration for the log.
	 */
	private static String describePath(Object path) {
		Linkage l = Linkage.cells.get(17);
		if (l == null) {
			try {
				l = Linkage.keep(17,
						Linkage.callSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								typeObjectToString(),
								""),
						null);
			} catch (LinkageError k) {
				l = Linkage.keep(17, null, k);
			}
		}
		try {
			return ((File) path).getAbsolutePath();
		} catch (Throwable e) {
			throw Linkage.pass(e);
		}
	}
/** Cache por celda de los call sites enlazados, incluido el fallo de enlace. */
private static final class Linkage {
	/**
	 * Eighteen cells, one per wrapper index 0-17; each is written at most once.
	 */
	static final AtomicReferenceArray<Linkage> cells =
			new AtomicReferenceArray<>(18);
	final Object value; final LinkageError error;
	Linkage(Object value, LinkageError error) {
			this.value = value; this.error = error; }
	/**
	 * The first writer wins through compareAndSet, and every racing caller returns the stored
	 * Linkage, so all of them see one result.
	 */
	static Linkage keep(int i, Object value,
			LinkageError e) {
			cells.compareAndSet(i, null,
					new Linkage(value, e));
			return cells.get(i); }
	/**
	 * A cached failure is thrown again on every call rather than retried.
	 */
	Object get() { if (error != null) throw error;
			return value; }
	/** Invoca el bootstrap y comprueba el tipo del call site obtenido. */
	static Object callSite(MethodHandle th, Object... a) {
			// Errors such as BootstrapMethodError pass unchanged. Other throwables, including the
			// two thrown here, are wrapped in BootstrapMethodError.
			try { Object o = th.invokeWithArguments(a);
				if (!(o instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) o).getTarget().type().equals(a[2]))
						throw new WrongMethodTypeException();
				return o;
			} catch (Error e) { throw e;
			} catch (Throwable t) {
					throw new BootstrapMethodError(t); } }
	static Object constantOf(MethodHandle th, Object... a) {
			try { if (th.type().parameterCount() < 2
					|| th.type().parameterType(0)
							!= MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) a[2])
						.invoke(th.invokeWithArguments(a));
			} catch (Error e) { throw e;
			} catch (Throwable t) {
					throw new BootstrapMethodError(t); } }
	/**
	 * Prefers a LinkageError cause. Otherwise it maps access, missing-method and missing-field
	 * failures to their Error forms, defaulting to IncompatibleClassChangeError, and chains the
	 * cause or the exception itself.
	 */
	static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
					return (LinkageError) e.getCause();
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
					le = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
					le = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
					le = new NoSuchFieldError(e.getMessage());
			le.initCause(e.getCause() == null ? e : e.getCause());
			return le; }
	/**
	 * Throws t as it is; the erased cast lets checked exceptions through without a throws clause,
	 * and the return type allows throw pass(t).
	 */
	@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t; }
}
}
