/*
 * Fetches an update package or a single file from the URL in UpdateInfo into a per-download folder
 * under the cache directory, and writes the resulting paths back into UpdateInfo. For packages,
 * findMatchingDir first looks for a cache folder whose marker file matches this URL and reuses it;
 * otherwise a new folder is made after an optional random delay. Packed packages are
 * base64-decoded and gunzipped by extractTo, and every package is then unzipped into a cleaned
 * subfolder. Library calls go through static helpers that link a call site into a shared Linkage
 * cell and then call directly, rethrowing failures unchanged.
 */
package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.PartialDownload;
import es.zensavia.transport.updater.util.StepUtils;
import es.zensavia.transport.updater.util.Unpacker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Downloader {
	private static final Logger LOG = LoggerFactory.getLogger(Downloader.class);
	/**
	 * Shared with the caller: the public methods read URLs and settings from it and write the
	 * result paths back into it.
	 */
	private UpdateInfo settings;
	/**
	 * Folder of the current download; extractTo puts its temp file here, so it must be set before
	 * extraction.
	 */
	private File workDir;
	/**
	 * The reused or newly made cache folder; null until downloadPackage runs, and equal to workDir
	 * once it finishes.
	 */
	private File cachedDir;
	/**
	 * Picks resumable downloadPartial over a single copyURLToFile for packed packages; nothing in
	 * this class assigns it after initialization.
	 */
	private static boolean usePartialDownload = true;
	/**
	 * Seconds between retries; downloadPartial multiplies by 1000, so 10 gives a 10000 ms pause.
	 */
	private int retryWaitSeconds = 10;
	/**
	 * URL of the current download, set at the start of each public method and read by
	 * downloadPartial and findMatchingDir.
	 */
	private URL sourceUrl;

	/**
	 * null until a download method has run.
	 */
	public final File getCachedDir() {
		return this.cachedDir;
	}

	public final File getWorkDir() {
		return this.workDir;
	}

	/**
	 * Only stores settings; nothing is fetched until a download method is called.
	 */
	public Downloader(UpdateInfo settings) {
		this.settings = settings;
	}

	/**
	 * Needs packageUrl and cacheDir set in UpdateInfo. On return packageFile and unpackedDir point
	 * into workDir, and cachedDir equals workDir on both paths. Any failure, checked ones
	 * included, is rethrown unchanged.
	 */
	public final void downloadPackage() {
		try {
			this.sourceUrl = this.settings.getPackageUrl();
			File cachePath = this.settings.getCacheDir();
			// Uses exists(), so a plain file at this path also counts and is not replaced by a
			// folder.
			if (!cacheExists(cachePath)) {
				mkdirs(cachePath);
			}

			// A folder whose marker text occurs in this URL is reused instead of downloading into
			// a new one.
			this.cachedDir = this.findMatchingDir(cachePath);
			this.workDir = null;
			if (this.cachedDir != null) {
				this.workDir = this.cachedDir;
				File file = new File(this.cachedDir, g$m.L(""));
				// When the finished package is already there, it is used without any network
				// access.
				if (exists(file)) {
					LOG.info(g$m.L(""), absolutePathOf(file));
				} else {
					// Both files sit in the reused folder itself, because parentPathOf and pathOf
					// each return the package file's parent.
					File stateFile = new File(parentPathOf(file), g$m.L(""));
					File downloadFile = new File(pathOf(file), g$m.L(""));
					// Without the state file the whole folder is emptied first, marker included,
					// so downloadPartial starts with no earlier part file and writes the marker
					// again.
					if (!isPresent(stateFile)) {
						FileUtils.cleanDirectory(this.cachedDir);
					}

					this.downloadPartial(downloadFile);
					// Packed downloads are decoded into the package file; plain ones are copied so
					// the downloaded file stays in place as well.
					if (this.settings.isPacked()) {
						this.extractTo(downloadFile, file);
					} else {
						FileUtils.copyFile(downloadFile, file);
					}
				}

				this.settings.setPackageFile(file);
				File targetDir = new File(this.cachedDir, g$m.L(""));
				// Set again below once the zip has been extracted without error.
				this.settings.setUnpackedDir(targetDir);
			} else {
				int maxDelay = this.settings.getDownloadMaxDelay();
				// Zero or less skips the wait; otherwise it is 0 to maxDelay-1 seconds, e.g.
				// maxDelay 30 and a draw of 12 gives a 12000 ms sleep.
				if (maxDelay > 0) {
					int delay = nextInt(new Random(), maxDelay);
					LOG.debug(g$m.L(""), boxCount(delay));

					try {
						sleepMillis(delay * 1000);
					} catch (InterruptedException interrupted) {
						LOG.error(g$m.L(""), interrupted);
						interruptThread(currentThread());
					}
				}

				// A new folder under the cache holds this download; its name comes from
				// StepUtils.newFolderName.
				String name = StepUtils.newFolderName();
				this.workDir = new File(cachePath, name);
				createDirs(this.workDir);
				LOG.info(g$m.L(""), pathString(this.workDir));
				File target = new File(this.workDir, g$m.L(""));
				if (this.settings.isPacked()) {
					File archive = new File(this.workDir, g$m.L(""));
					// In partial mode downloadPartial writes the marker itself; the single-copy
					// branch writes it after the copy succeeds.
					if (usePartialDownload) {
						this.downloadPartial(archive);
					} else {
						LOG.debug(g$m.L(""), this.sourceUrl);
						FileUtils.copyURLToFile(this.sourceUrl, archive);
						writeUrlMarker(this.sourceUrl, target);
					}

					// The archive is decoded into target, which becomes the package file.
					this.extractTo(archive, target);
				} else {
					FileUtils.copyURLToFile(this.sourceUrl, target);
					writeUrlMarker(this.sourceUrl, target);
				}

				this.settings.setPackageFile(target);
				// From here on cachedDir and workDir name the same folder, as on the reuse path.
				this.cachedDir = this.workDir;
			}

			// The unpack folder is emptied before every unpack so files from an earlier run never
			// mix with the new ones.
			File unpackDir = new File(this.workDir, g$m.L(""));
			if (!isDirPresent(unpackDir)) {
				mkdirsWork(unpackDir);
			}

			LOG.debug(g$m.L(""), unpackDir);
			FileUtils.cleanDirectory(unpackDir);
			File source = this.settings.getPackageFile();
			LOG.debug(g$m.L(""), source, unpackDir);

			try {
				unpack(source, unpackDir);
				this.settings.setUnpackedDir(unpackDir);
			} catch (IOException error) {
				LOG.error(g$m.L(""), error);
				LOG.debug(g$m.L(""), this.workDir);
				FileUtils.deleteDirectory(this.workDir);
				throw error;
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Writes the URL text as UTF-8 into a marker beside file, in its parent folder, taking the
	 * marker name from n$f.m; findMatchingDir reads such markers back to match a cache folder.
	 */
	private static void writeUrlMarker(URL url, File file) throws IOException {
		FileUtils.writeStringToFile(new File(filePath(file),
				n$f.m("")),
				urlTextOf(url),
				StandardCharsets.UTF_8);
	}

	/**
	 * Downloads sourceUrl into a part file beside file with retries on IOException, then copies
	 * the part file onto file and deletes it.
	 */
	private void downloadPartial(File file) throws IOException {
		LOG.debug(g$m.L(""), this.sourceUrl);
		// Part file name is file's name followed by a g$m.L suffix, in the same folder as file.
		File partFile = new File(toFile(file),
				toText(append(appendTo(new StringBuilder(), nameOf(file)), g$m.L(""))));
		int tries = this.settings.getDownloadTries();

		// Retries after a wait on I/O errors; an interrupt or the last failed try
		// ends the download with the error.
		int attempt = 0;
		// e.g. tries 3 with two failures: attempts 0 and 1 fail and raise attempt to 2, and the
		// third succeeds and breaks out. With tries of zero or less no download runs and the copy
		// below uses whatever part file already exists.
		while (attempt < tries) {
			try {
				// A new PartialDownload per attempt points at the same part file, and the size log
				// shows what an earlier attempt or run left behind.
				PartialDownload download = new PartialDownload(this.sourceUrl, partFile);
				writeUrlMarker(this.sourceUrl, file);
				if (hasLength(partFile)) {
					LOG.info(g$m.L(""),
							boxLong(lengthOf(partFile)));
				}

				download.download();
			} catch (IOException error) {
				LOG.error(g$m.L(""), error);
				LOG.info(g$m.L(""), boxWaitSeconds(this.retryWaitSeconds));

				try {
					// The pause follows every failure, the last one included, before the error is
					// thrown: tries 3 with three failures means three 10 s waits.
					pause(this.retryWaitSeconds * 1000);
					attempt++;
					if (attempt < tries) {
						continue;
					}
				} catch (InterruptedException interrupted) {
					LOG.debug(g$m.L(""), interrupted);
					interruptSelf(threadNow());
				}
				throw error;
			}
			// Reached only after download() returns without error.
			break;
		}

		LOG.info(g$m.L(""), describeFile(partFile));
		// The target is written only from a completed part file, and the part file is removed
		// afterwards.
		FileUtils.copyFile(partFile, file);
		deleteFile(partFile);
	}

	/**
	 * Decodes archive in two passes through a temp file in workDir: base64 decoding first, then
	 * gunzip into target. Streams close as with try-with-resources, where a close failure after an
	 * error is attached to that error as suppressed.
	 */
	private void extractTo(File archive, File target) {
		try {
			LOG.info(g$m.L(""), archive);
			Unpacker converter = Unpacker.getInstance();
			File tempFile = new File(this.workDir, g$m.L(""));
			LOG.info(g$m.L(""));

			FileInputStream input = new FileInputStream(archive);
			Throwable inputFailure = null;
			try {
				try {
					FileOutputStream output = new FileOutputStream(tempFile);
					Throwable outputFailure = null;
					try {
						try {
							// decodeBase64 is static, while the gunzip stage below uses the
							// Unpacker instance.
							Unpacker.decodeBase64(input, output);
						} catch (Throwable failure) {
							outputFailure = failure;
							throw failure;
						}
					} catch (Throwable failure) {
						// outputFailure is set whenever decoding threw, so closing then happens
						// with its own failure added as suppressed.
						if (outputFailure != null) {
							try {
								closeOutOnError(output);
							} catch (Throwable suppressed) {
								suppressOut(outputFailure, suppressed);
							}
						} else {
							closeOutOnly(output);
						}
						throw failure;
					}
					// Normal path: the output is closed before the input, the reverse of opening
					// order.
					closeOut(output);
				} catch (Throwable failure) {
					inputFailure = failure;
					throw failure;
				}
			} catch (Throwable failure) {
				if (inputFailure != null) {
					try {
						closeInOnError(input);
					} catch (Throwable suppressed) {
						suppressIn(inputFailure, suppressed);
					}
				} else {
					closeInOnly(input);
				}
				throw failure;
			}
			closeIn(input);

			LOG.info(g$m.L(""));

			// The temp file from the first pass is the input here, so the first pass must have
			// closed its output first.
			FileInputStream tempInput = new FileInputStream(tempFile);
			Throwable tempInputFailure = null;
			try {
				try {
					FileOutputStream targetOutput = new FileOutputStream(target);
					Throwable targetOutputFailure = null;
					try {
						try {
							converter.gunzip(tempInput, targetOutput);
						} catch (Throwable failure) {
							targetOutputFailure = failure;
							throw failure;
						}
					} catch (Throwable failure) {
						if (targetOutputFailure != null) {
							try {
								closeOut2OnError(targetOutput);
							} catch (Throwable suppressed) {
								suppressOut2(targetOutputFailure, suppressed);
							}
						} else {
							closeOut2Only(targetOutput);
						}
						throw failure;
					}
					closeOut2(targetOutput);
				} catch (Throwable failure) {
					tempInputFailure = failure;
					throw failure;
				}
			} catch (Throwable failure) {
				if (tempInputFailure != null) {
					try {
						closeIn2OnError(tempInput);
					} catch (Throwable suppressed) {
						suppressIn2(tempInputFailure, suppressed);
					}
				} else {
					closeIn2Only(tempInput);
				}
				throw failure;
			}
			closeIn2(tempInput);

			LOG.info(g$m.L(""));
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Returns the first subfolder whose marker text, trimmed, occurs in the URL text, or null if
	 * none does. The order follows listFiles, which the platform does not fix, so with several
	 * matches any one may come back. A marker that cannot be read is logged and skipped.
	 */
	private File findMatchingDir(File file) {
		String urlText = urlString(this.sourceUrl);
		File[] entries;
		int count = (entries = (File[]) listFiles(file)).length;

		for (int index = 0; index < count; ++index) {
			File candidate;
			File marker;
			if (isDirEntry(candidate = entries[index]) && hasMarker(marker = new File(candidate,
					g$m.L("")))) {
				try {
					String content = FileUtils.readFileToString(marker, StandardCharsets.UTF_8);
					// e.g. URL text x/y/z matches a marker holding y/z with surrounding
					// whitespace, since the marker is trimmed and then searched for inside the
					// URL.
					if (containsText(urlText, toStringValue(content))) {
						return candidate;
					}
				} catch (IOException error) {
					LOG.error(g$m.L(""), error);
				}
			}
		}

		return null;
	}

	/**
	 * Copies fileUrl into a new folder under the cache in a single copyURLToFile, with no retries,
	 * marker or cache reuse, and records the copy as the downloaded file.
	 */
	public final void downloadFile() {
		try {
			this.sourceUrl = this.settings.getFileUrl();
			File cachePath = this.settings.getCacheDir();
			// Uses isDirectory, unlike cacheExists in downloadPackage, so a plain file at this
			// path leads to mkdirs, which then creates nothing.
			if (!isDirSetting(cachePath)) {
				mkdirsAt(cachePath);
			}

			String name = StepUtils.newFolderName();
			this.workDir = new File(cachePath, name);
			createCacheDir(this.workDir);
			LOG.info(n$f.m(""), cachePath(this.workDir));
			File file = new File(this.workDir, n$f.m(""));
			FileUtils.copyURLToFile(this.sourceUrl, file);
			this.settings.setDownloadedFile(file);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	// Bootstrap for the cached call sites: decodes owner class, method name and
	// descriptor from the encoded data with the key and binds the method handle.
	private static Object AG(Object caller, Object key, Object type, Object encoded) {
		// accepted becomes 2 on entry, so the loop body runs once; an exception skips to the
		// BootstrapMethodError at the end.
		int accepted = 0;
		while (accepted == 0) {
			MethodHandle target;
			try {
				accepted = 2;
				int key0 = 0;
				int key1 = 0;
				int key2 = 0;
				int key3 = 0;
				int[] keys = new int[4];
				int seedStep = 0;
				char[] seed;
				// key is tried as a char[] first; a failed cast leaves seedStep at 2, so the next
				// pass reads key as a String.
				while (true) {
					if (seedStep != 0) {
						seed = ((String) key).toCharArray();
						break;
					}
					try {
						seedStep = 2;
						seed = (char[]) key;
					} catch (Exception notChars) {
						continue;
					}
					break;
				}

				// Four 32-bit key words come from the first eight chars with the odd char above
				// the even one, e.g. seed[1] = 0x0002 and seed[0] = 0x0001 give 0x00020001. A key
				// shorter than eight chars throws and ends in BootstrapMethodError.
				keys[0] = seed[1] << 16 | seed[0];
				keys[1] = seed[3] << 16 | seed[2];
				keys[2] = seed[5] << 16 | seed[4];
				keys[3] = seed[7] << 16 | seed[6];
				int dataStep = 0;
				char[] data;
				// Same fallback for the data; a char[] argument is decoded in place, so the
				// caller's array changes.
				while (true) {
					if (dataStep != 0) {
						data = ((String) encoded).toCharArray();
						break;
					}
					try {
						dataStep += 2;
						data = (char[]) encoded;
					} catch (Exception notChars) {
						continue;
					}
					break;
				}

				int i = 0;

				for (int length = data.length; i < length; ++i) {
					// Every eight chars the four sums run 48 more mixing rounds; they keep their
					// values between blocks, so each block gets its own keystream.
					if (i % 8 == 0) {
						for (int j = 0; j <= 47; ++j) {
							key0 += key1 + (key1 << 6 ^ key1 >> 8) + (keys[j % 4] + j);
							key1 += key0 + (key0 << 6 ^ key0 >> 8) + (keys[j % 4] + j);
							key2 += key3 + (key3 << 6 ^ key3 >> 8) + (keys[j % 4] + j);
							key3 += key2 + (key2 << 6 ^ key2 >> 8) + (keys[j % 4] + j);
						}
					}

					// Positions 0 and 4 use the high half of key1, 1 and 5 the low half of key0, 2
					// and 6 the high half of key3, and 3 and 7 the low half of key2; the char cast
					// keeps 16 bits.
					switch (i % 8) {
					case 0:
						data[i] = (char) (key1 >> 16 ^ data[i]);
						break;
					case 1:
						data[i] = (char) (key0 ^ data[i]);
						break;
					case 2:
						data[i] = (char) (key3 >> 16 ^ data[i]);
						break;
					case 3:
						data[i] = (char) (key2 ^ data[i]);
						break;
					case 4:
						data[i] = (char) (key1 >> 16 ^ data[i]);
						break;
					case 5:
						data[i] = (char) (key0 ^ data[i]);
						break;
					case 6:
						data[i] = (char) (key3 >> 16 ^ data[i]);
						break;
					case 7:
						data[i] = (char) (key2 ^ data[i]);
					}
				}

				// Decoded layout: [0] picks the lookup kind, [1] is the class-name length n, the
				// class name fills 2 to n+1, [n+2] is the method-name length m, the method name
				// starts at n+3, and the descriptor fills the rest. For n = 4 and m = 6 the method
				// name spans 7 to 12 and the descriptor starts at 13.
				Class<?> owner = Class.forName(new String(data, 2, data[1]));
				MethodHandle found;
				// 184 selects findStatic; every other value uses findVirtual on owner.
				switch (data[0]) {
				case 184:
					found = ((MethodHandles.Lookup) caller).findStatic(owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3,
											data.length - (data[1] + data[data[1] + 2] + 3)),
									Downloader.class.getClassLoader()));
					break;
				default:
					found = ((MethodHandles.Lookup) caller).findVirtual(owner,
							new String(data, data[1] + 3, data[data[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(data, data[1] + data[data[1] + 2] + 3,
											data.length - (data[1] + data[data[1] + 2] + 3)),
									Downloader.class.getClassLoader()));
					break;
				}

				// asType fits the handle to the site type, e.g. an Object receiver to File; an
				// impossible conversion throws and ends in BootstrapMethodError.
				target = found.asType((MethodType) type);
			} catch (Exception failure) {
				continue;
			}
			// Reached only without an exception, since target is assigned last inside the try.
			return new ConstantCallSite(target);
		}

		throw new BootstrapMethodError();
	}

	/**
	 * The cast to T is erased at run time, so checked exceptions such as IOException leave the
	 * public methods neither declared nor wrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T {
		throw (T) value;
	}

	/**
	 * Cell 0; exists() is also true for a plain file, unlike isDirSetting, which downloadFile
	 * uses.
	 */
	private static boolean cacheExists(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}

		try {
			return ((File) p0).exists();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Resolves AG into cell 1 once. A reflective failure becomes a LinkageError through
	 * Linkage.failure and is cached, so every later call throws that same error.
	 */
	private static MethodHandle bootstrapHandle() {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Downloader.class, "", signature0()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}

		// Same rule as Linkage.get(): a cached error wins over the value. Inside the other helpers
		// it is caught and stored in their own cell.
		LinkageError resolutionError = linkage.error;
		if (resolutionError != null) {
			throw resolutionError;
		}
		return (MethodHandle) linkage.value;
	}

	/**
	 * AG's shape: caller lookup, key, type and data, all Object, returning Object.
	 */
	private static MethodType signature0() {
		return MethodType.methodType(Object.class,
				new Class[] { Object.class, Object.class, Object.class, Object.class });
	}

	/**
	 * Shared by every boolean query on one Object: exists, mkdirs, isDirectory and delete.
	 */
	private static MethodType signature1() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class });
	}

	/**
	 * Cell 2; creates the cache path with any missing parents, returning false if nothing was
	 * created; downloadPackage does not check the result.
	 */
	private static boolean mkdirs(Object value) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}

		try {
			return ((File) value).mkdirs();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 3; a true result lets downloadPackage skip downloading and use the package already in
	 * the matched folder.
	 */
	private static boolean exists(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}

		try {
			return ((File) p0).exists();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 4; the absolute path of the reused package, used only in the log message.
	 */
	private static String absolutePathOf(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}

		try {
			return ((File) p0).getAbsolutePath();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Object to String, shared by the path, name, URL and trim helpers.
	 */
	private static MethodType signature2() {
		return MethodType.methodType(String.class, new Class[] { Object.class });
	}

	/**
	 * Cell 5; parent of the package file, i.e. the matched cache folder, where the state file is
	 * looked for.
	 */
	private static String parentPathOf(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}

		try {
			return ((File) p0).getParent();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 6; also returns getParent, the same value as parentPathOf, so the download file lands
	 * beside the state file.
	 */
	private static String pathOf(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}

		try {
			return ((File) p0).getParent();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 7; a missing state file makes downloadPackage empty the matched folder before
	 * downloading again.
	 */
	private static boolean isPresent(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		}

		try {
			return ((File) p0).exists();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 8; a value from 0 to p1-1, e.g. p1 30 gives 0 to 29; Random rejects a bound of zero or
	 * less, which the caller's maxDelay > 0 check rules out.
	 */
	private static int nextInt(Object p0, int p1) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature3(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		}

		try {
			return ((Random) p0).nextInt(p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	private static MethodType signature3() {
		return MethodType.methodType(int.class, new Class[] { Object.class, int.class });
	}

	/**
	 * Cell 9; boxes the delay in seconds for the log placeholder.
	 */
	private static Integer boxCount(int p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(9, null, error);
			}
		}

		try {
			return Integer.valueOf(p0);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	private static MethodType signature4() {
		return MethodType.methodType(Integer.class, new Class[] { int.class });
	}

	/**
	 * Cell 10; InterruptedException passes through pass unchanged, so the caller's catch for it
	 * still works.
	 */
	private static void sleepMillis(long p0) throws InterruptedException {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(10, null, error);
			}
		}

		try {
			Thread.sleep(p0);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	private static MethodType signature5() {
		return MethodType.methodType(void.class, new Class[] { long.class });
	}

	/**
	 * Cell 11; sets the interrupt flag again after catching InterruptedException cleared it, so
	 * code further up can still see the interrupt.
	 */
	private static void interruptThread(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(11,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(11, null, error);
			}
		}

		try {
			((Thread) p0).interrupt();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	private static MethodType signature6() {
		return MethodType.methodType(void.class, new Class[] { Object.class });
	}

	/**
	 * Cell 12; the thread running downloadPackage, whose flag gets restored.
	 */
	private static Thread currentThread() {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(12);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(12,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(12, null, error);
			}
		}

		try {
			return Thread.currentThread();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * No arguments, Thread result.
	 */
	private static MethodType signature7() {
		return MethodType.methodType(Thread.class, new Class[0]);
	}

	/**
	 * Cell 13; creates the new work folder with any missing parents.
	 */
	private static boolean createDirs(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(13,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(13, null, error);
			}
		}

		try {
			return ((File) p0).mkdirs();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 14; the path as built, relative if the cache path was relative, for the log.
	 */
	private static String pathString(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(14);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(14,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(14, null, error);
			}
		}

		try {
			return ((File) p0).getPath();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 15; uses isDirectory, so a plain file at the unpack path does not count as present.
	 */
	private static boolean isDirPresent(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(15);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(15,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(15, null, error);
			}
		}

		try {
			return ((File) p0).isDirectory();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 16; creates the unpack folder that is cleaned and filled next.
	 */
	private static boolean mkdirsWork(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(16);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(16,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(16, null, error);
			}
		}

		try {
			return ((File) p0).mkdirs();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 17; an IOException from UpdateUtils.extractZip reaches downloadPackage unchanged, where
	 * it causes the work folder to be deleted.
	 */
	private static void unpack(Object p0, Object p1) throws IOException {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(17);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(17,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(17, null, error);
			}
		}

		try {
			es.zensavia.transport.updater.UpdateUtils.extractZip((File) p0, (File) p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Two Object arguments and no result, used by unpack and the addSuppressed helpers.
	 */
	private static MethodType signature8() {
		return MethodType.methodType(void.class, new Class[] { Object.class, Object.class });
	}

	/**
	 * Cell 18; the parent folder of the given file, where the URL marker goes.
	 */
	private static String filePath(Object value) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(18);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(18,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(18, null, error);
			}
		}

		try {
			return ((File) value).getParent();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 19; the full URL text stored in the marker and later matched by findMatchingDir.
	 */
	private static String urlTextOf(Object value) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(19);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(19,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(19, null, error);
			}
		}

		try {
			return ((URL) value).toString();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 20; the folder of the target file, which also holds the part file.
	 */
	private static File toFile(Object value) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(20);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(20,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature9(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(20, null, error);
			}
		}

		try {
			return ((File) value).getParentFile();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Object in, File out.
	 */
	private static MethodType signature9() {
		return MethodType.methodType(File.class, new Class[] { Object.class });
	}

	/**
	 * Cell 21; finishes the part-file name built by the two append helpers.
	 */
	private static String toText(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(21);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(21,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(21, null, error);
			}
		}

		try {
			return ((StringBuilder) p0).toString();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 22; adds the suffix after the file name already in the builder.
	 */
	private static StringBuilder append(Object p0, Object p1) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(22);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(22,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature10(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(22, null, error);
			}
		}

		try {
			return ((StringBuilder) p0).append(p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Builder receiver plus Object argument, builder out.
	 */
	private static MethodType signature10() {
		return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
	}

	/**
	 * Cell 23; append(Object) goes through String.valueOf, so a null name would be added as the
	 * text null.
	 */
	private static StringBuilder appendTo(Object p0, Object p1) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(23);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(23,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature10(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(23, null, error);
			}
		}

		try {
			return ((StringBuilder) p0).append(p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 24; last path element of the target, the start of the part-file name.
	 */
	private static String nameOf(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(24);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(24,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(24, null, error);
			}
		}

		try {
			return ((File) p0).getName();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 25; checks exists(), not size, so a zero-length part file left over is still logged,
	 * with 0.
	 */
	private static boolean hasLength(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(25);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(25,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(25, null, error);
			}
		}

		try {
			return ((File) p0).exists();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * long in, Long out.
	 */
	private static MethodType signature11() {
		return MethodType.methodType(Long.class, new Class[] { long.class });
	}

	/**
	 * Cell 26; boxes the part-file length for the log placeholder.
	 */
	private static Long boxLong(long p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(26);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(26,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature11(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(26, null, error);
			}
		}

		try {
			return Long.valueOf(p0);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Object in, long out.
	 */
	private static MethodType signature12() {
		return MethodType.methodType(long.class, new Class[] { Object.class });
	}

	/**
	 * Cell 27; size in bytes of the part file left by an earlier attempt or run.
	 */
	private static long lengthOf(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(27);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(27,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature12(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(27, null, error);
			}
		}

		try {
			return ((File) p0).length();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 28; boxes the retry wait in seconds for the log.
	 */
	private static Integer boxWaitSeconds(int p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(28);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(28,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature4(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(28, null, error);
			}
		}

		try {
			return Integer.valueOf(p0);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 29; the pause between tries, throwing InterruptedException unchanged through pass.
	 */
	private static void pause(long p0) throws InterruptedException {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(29);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(29,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature5(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(29, null, error);
			}
		}

		try {
			Thread.sleep(p0);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 30; sets the interrupt flag again after the retry pause was interrupted.
	 */
	private static void interruptSelf(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(30);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(30,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(30, null, error);
			}
		}

		try {
			((Thread) p0).interrupt();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 31; the thread running downloadPartial.
	 */
	private static Thread threadNow() {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(31);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(31,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature7(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(31, null, error);
			}
		}

		try {
			return Thread.currentThread();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 32; absolute path of the finished part file, for the log.
	 */
	private static String describeFile(Object value) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(32);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(32,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(32, null, error);
			}
		}

		try {
			return ((File) value).getAbsolutePath();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 33; removes the part file after the copy; false if it could not be deleted, which the
	 * caller does not check.
	 */
	private static boolean deleteFile(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(33);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(33,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(33, null, error);
			}
		}

		try {
			return ((File) p0).delete();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 34; closes the decode output after a decode failure; a close failure is caught by the
	 * caller and attached to that failure.
	 */
	private static void closeOutOnError(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(34);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(34,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(34, null, error);
			}
		}

		try {
			((FileOutputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 35; attaches the output close failure to the decode failure, so the decode failure is
	 * still the one thrown.
	 */
	private static void suppressOut(Object p0, Object p1) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(35);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(35,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(35, null, error);
			}
		}

		try {
			((Throwable) p0).addSuppressed((Throwable) p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 36; closes the decode output on the branch where no failure was recorded.
	 */
	private static void closeOutOnly(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(36);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(36,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(36, null, error);
			}
		}

		try {
			((FileOutputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 37; normal close of the decode output after decoding succeeded.
	 */
	private static void closeOut(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(37);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(37,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(37, null, error);
			}
		}

		try {
			((FileOutputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 38; closes the archive input after a failure in the first pass.
	 */
	private static void closeInOnError(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(38);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(38,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(38, null, error);
			}
		}

		try {
			((FileInputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 39; attaches the input close failure to the first-pass failure.
	 */
	private static void suppressIn(Object value, Object p1) {
		AtomicReferenceArray<Linkage> sites = Linkage.cells;
		Linkage cached = sites.get(39);
		if (cached == null) {
			try {
				cached = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						signature8(), ""), null);
			} catch (LinkageError linkageError) {
				cached = Linkage.keep(39, null, linkageError);
			}
		}
		try {
			((Throwable) value).addSuppressed((Throwable) p1);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 40; closes the archive input on the branch where no failure was recorded.
	 */
	private static void closeInOnly(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(40);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(40,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(40, null, error);
			}
		}

		try {
			((FileInputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 41; normal close of the archive input once the decode output is closed.
	 */
	private static void closeIn(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(41);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(41,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(41, null, error);
			}
		}

		try {
			((FileInputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 42; closes the target output after a gunzip failure.
	 */
	private static void closeOut2OnError(Object value) {
		AtomicReferenceArray<Linkage> sites = Linkage.cells;
		Linkage cached = sites.get(42);
		if (cached == null) {
			try {
				cached = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						signature6(), ""), null);
			} catch (LinkageError linkageError) {
				cached = Linkage.keep(42, null, linkageError);
			}
		}
		try {
			((FileOutputStream) value).close();
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 43; attaches the target close failure to the gunzip failure.
	 */
	private static void suppressOut2(Object p0, Object p1) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(43);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(43,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(43, null, error);
			}
		}

		try {
			((Throwable) p0).addSuppressed((Throwable) p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 44; closes the target output on the branch where no failure was recorded.
	 */
	private static void closeOut2Only(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(44);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(44,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(44, null, error);
			}
		}

		try {
			((FileOutputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 45; normal close of the target output after gunzip succeeded.
	 */
	private static void closeOut2(Object value) {
		AtomicReferenceArray<Linkage> sites = Linkage.cells;
		Linkage cached = sites.get(45);
		if (cached == null) {
			try {
				cached = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						signature6(), ""), null);
			} catch (LinkageError linkageError) {
				cached = Linkage.keep(45, null, linkageError);
			}
		}
		try {
			((FileOutputStream) value).close();
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 46; closes the temp input after a failure in the second pass.
	 */
	private static void closeIn2OnError(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(46);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(46,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(46, null, error);
			}
		}

		try {
			((FileInputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 47; attaches the temp input close failure to the second-pass failure.
	 */
	private static void suppressIn2(Object p0, Object p1) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(47);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(47,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature8(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(47, null, error);
			}
		}

		try {
			((Throwable) p0).addSuppressed((Throwable) p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 48; closes the temp input on the branch where no failure was recorded.
	 */
	private static void closeIn2Only(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(48);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(48,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(48, null, error);
			}
		}

		try {
			((FileInputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 49; normal close of the temp input, ending the second pass.
	 */
	private static void closeIn2(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(49);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(49,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature6(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(49, null, error);
			}
		}

		try {
			((FileInputStream) p0).close();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 50; the URL text that marker contents are searched for in.
	 */
	private static String urlString(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(50);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(50,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(50, null, error);
			}
		}

		try {
			return ((URL) p0).toString();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 51; returns the File[] as Object, which findMatchingDir casts back.
	 */
	private static Object listFiles(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(51);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(51,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature13(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(51, null, error);
			}
		}

		try {
			return ((File) p0).listFiles();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Object in, Object out, for the listFiles site.
	 */
	private static MethodType signature13() {
		return MethodType.methodType(Object.class, new Class[] { Object.class });
	}

	/**
	 * Cell 52; only subfolders of the cache are considered for reuse.
	 */
	private static boolean isDirEntry(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(52);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(52,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature1(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(52, null, error);
			}
		}

		try {
			return ((File) p0).isDirectory();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 53; a subfolder without a marker file is passed over.
	 */
	private static boolean hasMarker(Object value) {
		AtomicReferenceArray<Linkage> sites = Linkage.cells;
		Linkage cached = sites.get(53);
		if (cached == null) {
			try {
				cached = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						signature1(), ""), null);
			} catch (LinkageError linkageError) {
				cached = Linkage.keep(53, null, linkageError);
			}
		}
		try {
			return ((File) value).exists();
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 54; p0 is the URL text and p1 the trimmed marker, so the test is whether the URL
	 * contains the marker.
	 */
	private static boolean containsText(Object p0, Object p1) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(54);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(54,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature14(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(54, null, error);
			}
		}

		try {
			return ((String) p0).contains((CharSequence) p1);
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Two Object arguments, boolean result.
	 */
	private static MethodType signature14() {
		return MethodType.methodType(boolean.class, new Class[] { Object.class, Object.class });
	}

	/**
	 * Cell 55; trims the marker so surrounding whitespace and line ends do not block a match.
	 */
	private static String toStringValue(Object value) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(55);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(55,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(55, null, error);
			}
		}

		try {
			return ((String) value).trim();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	/**
	 * Cell 56; a directory check on the cache path for downloadFile.
	 */
	private static boolean isDirSetting(Object value) {
		AtomicReferenceArray<Linkage> sites = Linkage.cells;
		Linkage cached = sites.get(56);
		if (cached == null) {
			try {
				cached = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						signature1(), ""), null);
			} catch (LinkageError linkageError) {
				cached = Linkage.keep(56, null, linkageError);
			}
		}
		try {
			return ((File) value).isDirectory();
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 57; creates the cache path for downloadFile when it is not a directory.
	 */
	private static boolean mkdirsAt(Object value) {
		AtomicReferenceArray<Linkage> sites = Linkage.cells;
		Linkage cached = sites.get(57);
		if (cached == null) {
			try {
				cached = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						signature1(), ""), null);
			} catch (LinkageError linkageError) {
				cached = Linkage.keep(57, null, linkageError);
			}
		}
		try {
			return ((File) value).mkdirs();
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 58; creates the per-download folder for downloadFile.
	 */
	private static boolean createCacheDir(Object value) {
		AtomicReferenceArray<Linkage> sites = Linkage.cells;
		Linkage cached = sites.get(58);
		if (cached == null) {
			try {
				cached = Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						signature1(), ""), null);
			} catch (LinkageError linkageError) {
				cached = Linkage.keep(58, null, linkageError);
			}
		}
		try {
			return ((File) value).mkdirs();
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 59; path of the new folder for the downloadFile log.
	 */
	private static String cachePath(Object p0) {
		AtomicReferenceArray<Linkage> cells = Linkage.cells;
		Linkage linkage = cells.get(59);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(59,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signature2(), ""),
						null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(59, null, error);
			}
		}

		try {
			return ((File) p0).getPath();
		} catch (Throwable unresolved) {
			throw Linkage.pass(unresolved);
		}
	}

	// Holds each lazily linked call site, or the error from linking it, per cell.
	private static final class Linkage {
		/**
		 * Sixty slots, one for each fixed cell number 0 to 59 used by the helpers above; a slot
		 * stays null until its first link attempt.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(60);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty slot and the slot is then read back, so racing threads
		 * all get the first stored Linkage.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
			return Linkage.cells.get(cell);
		}

		/**
		 * Calls the bootstrap with lookup, name, type and data and demands a CallSite whose target
		 * type equals args[2], the requested MethodType. Errors propagate as they are; other
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Links a constant: the bootstrap must take at least two parameters with a Lookup first,
		 * and its result is cast through identity for the class in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Turns a reflective failure into a LinkageError. A LinkageError cause is reused; the
		 * access, method and field cases get their Error counterparts, and anything else becomes
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if ((error.getCause() instanceof LinkageError)) {
				return (LinkageError) error.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
			if ((error instanceof IllegalAccessException)) {
				linkageError = new IllegalAccessError(error.getMessage());
			}
			if ((error instanceof NoSuchMethodException)) {
				linkageError = new NoSuchMethodError(error.getMessage());
			}
			if ((error instanceof NoSuchFieldException)) {
				linkageError = new NoSuchFieldError(error.getMessage());
			}
			// Chains the original cause if there is one, else the reflective exception itself.
			linkageError.initCause(error.getCause() == null ? error : error.getCause());
			return linkageError;
		}

		/**
		 * A stored error always wins, so a failed link is reported the same way each time it is
		 * read.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Throws t unchanged, checked or not, because the cast to T is erased; callers write throw
		 * pass(t) to satisfy the compiler's flow checks.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
