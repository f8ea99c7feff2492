/*
 * Runs one update step. After a connectivity check, a Downloader fetches the package. The unpacked
 * directory must then hold exactly one entry, and that entry's version file is read, trimmed and
 * stored in the UpdateInfo, which is handed to the Updater singleton. When a cached directory
 * exists, a server URL built from installed version, OS and architecture is requested. When a work
 * directory exists, the package URL is written into it. Each small operation goes through a
 * private static helper that, on first use, resolves a linkage through the Ps bootstrap and stores
 * the outcome in a shared per-site cell, then performs the operation directly.
 */
package es.zensavia.transport.updater.c;

import es.zensavia.transport.a.NetworkStatus;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.Updater;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.StepUtils;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageDownloader implements UpdateStep
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PackageDownloader.class);

	@Override
	public final boolean execute(final UpdateInfo aInformation)
	{
		try
		{
			// Checked before any download, so an offline machine fails at once; this IOException
			// reaches the catch below and becomes a StepException.
			if (!NetworkStatus.getInstance().isConnected()) throw new IOException(n$f.m(""));

			Downloader downloader;
			// The Downloader is built from the same UpdateInfo and runs downloadPackage first; the
			// work and cached directories are read from that same Downloader only afterwards.
			prepare(downloader = new Downloader(aInformation));
			final File source = aInformation.getUnpackedDir();
			final File staging = getStagingDir(downloader);
			final File backup = getBackupDir(downloader);

			final File[] files;
			// Exactly one entry is required. With zero, or two or more (for example two extracted
			// folders, length 2), the count is logged, the work directory is removed and the step
			// fails.
			if ((files = (File[]) listFiles(source)).length != 1)
			{
				LOGGER.debug(n$f.m(""), boxCount(files.length));
				LOGGER.debug(n$f.m(""), staging);
				// Deleted before the exception, so none of this attempt's staging contents are
				// left in the work directory.
				FileUtils.deleteDirectory(staging);
				throw new StepException(this, n$f.m(""));
			}

			final File extracted = files[0];
			// The version file sits inside the single extracted entry; trimming drops surrounding
			// spaces and a trailing newline so the stored package version holds only the text
			// itself.
			final File version = new File(extracted, n$f.m(""));
			String v = FileUtils.readFileToString(version, StandardCharsets.UTF_8);
			v = normalize(v);
			LOGGER.info(n$f.m(""), v);
			aInformation.setPackageVersion(v);

			// The Updater singleton receives the UpdateInfo after setPackageVersion, so the
			// configuration it is given already carries the version just read.
			applyConfig(createUpdater(), aInformation);
			// The server is contacted only when a cached directory exists. The request URL is the
			// server base followed by the query formatted from installed version, OS and
			// architecture, in that order.
			if (backup != null)
			{
				final String arch = aInformation.getArch();
				final String base = aInformation.getServerUrl();
				final String os = aInformation.getOs();
				final String installedVersion = aInformation.getInstalledVersion();
				final StringBuilder aSB = appendValue(appendBase(new StringBuilder(), base),
						StepUtils.formatQuery(n$f.m(""), new String[]{installedVersion, os, arch}));
				String url = toStringValue(aSB);
				LOGGER.debug(n$f.m(""), url);
				// The response is only logged at debug level. Any failure, a malformed URL or an
				// I/O error alike, is logged together with the URL and swallowed.
				try
				{
					String content = IOUtils.toString(new URL(url), n$f.m(""));
					LOGGER.debug(content);
				}
				catch (Exception ex)
				{
					LOGGER.error(n$f.m(""), url, ex);
				}
			}
			// Runs only when a work directory exists; the package URL's string form is written
			// there as UTF-8, and getPackageUrl must return a URL because serialize casts it.
			if (staging != null) FileUtils.write(new File(staging, n$f.m("")), serialize(aInformation.getPackageUrl()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new StepException(this, e);
		}
		return true;
	}

	/**
	 * Bootstrap for the dynamic call sites: the descriptor is XOR-decoded with a key stream
	 * derived from the site name, then holds the kind, owner class, method name and method type.
	 */
	private static Object Ps(final Object caller, final Object key, final Object type, final Object encoded)
	{
		// attempt becomes 2 at the start of the only pass, so an exception caught below leaves the
		// loop at its next check and ends in a BootstrapMethodError with no cause.
		int attempt = 0;
		while (attempt == 0)
		{
			MethodHandle handle;
			try
			{
				attempt = 2;
				int h0 = 0;
				int h1 = 0;
				int h2 = 0;
				int h3 = 0;
				final int[] keyWords = new int[4];
				char[] keyChars;
				// The key may arrive as a char array or a String; the failed cast's
				// ClassCastException selects the String path. At least eight characters are
				// needed, or the index error likewise ends in BootstrapMethodError.
				try
				{
					keyChars = (char[]) key;
				}
				catch (Exception ex)
				{
					keyChars = ((String) key).toCharArray();
				}
				// Character pairs are packed low-first into four ints: characters 0x0001 at
				// position 0 and 0x0002 at position 1 give keyWords[0] = 0x00020001.
				keyWords[0] = keyChars[1] << 16 | keyChars[0];
				keyWords[1] = keyChars[3] << 16 | keyChars[2];
				keyWords[2] = keyChars[5] << 16 | keyChars[4];
				keyWords[3] = keyChars[7] << 16 | keyChars[6];
				char[] chars;
				// A char array passed in is decoded in place and so changes for the caller,
				// whereas a String is copied by toCharArray before decoding.
				try
				{
					chars = (char[]) encoded;
				}
				catch (Exception ex)
				{
					chars = ((String) encoded).toCharArray();
				}
				final int length = chars.length;
				for (int index = 0; index < length; index++)
				{
					// the key stream is advanced by 48 rounds every eight characters
					if (index % 8 == 0)
					{
						for (int round = 0; round <= 47; round++)
						{
							// h0/h1 and h2/h3 form two independent pairs. Each round adds the key
							// word for round % 4 plus the round number, and the state carries over
							// between blocks, so each block of eight characters gets new values.
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keyWords[round % 4] + round);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keyWords[round % 4] + round);
							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keyWords[round % 4] + round);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keyWords[round % 4] + round);
						}
					}
					// Positions 0 and 4 of a block use the high half of h0, 1 and 5 the low half
					// of h1, 2 and 6 the high half of h2, and 3 and 7 the low half of h3; the char
					// cast keeps 16 bits.
					switch (index % 8)
					{
						case 0:
							chars[index] = (char) (h0 >> 16 ^ chars[index]);
							break;
						case 1:
							chars[index] = (char) (h1 ^ chars[index]);
							break;
						case 2:
							chars[index] = (char) (h2 >> 16 ^ chars[index]);
							break;
						case 3:
							chars[index] = (char) (h3 ^ chars[index]);
							break;
						case 4:
							chars[index] = (char) (h0 >> 16 ^ chars[index]);
							break;
						case 5:
							chars[index] = (char) (h1 ^ chars[index]);
							break;
						case 6:
							chars[index] = (char) (h2 >> 16 ^ chars[index]);
							break;
						case 7:
							chars[index] = (char) (h3 ^ chars[index]);
							break;
						default:
							break;
					}
				}
				// Decoded layout: chars[0] picks static or virtual lookup, chars[1] is the class
				// name length with the name from index 2, the next char gives the method name
				// length, and the rest is the descriptor. With chars[1] = 5 and a name length of
				// 3, the name starts at 8 and the descriptor at 11.
				final Class owner = Class.forName(new String(chars, 2, chars[1]));
				final MethodHandle found;
				switch (chars[0])
				{
					case '\u00b8':
						found = ((MethodHandles.Lookup) caller)
								.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
										MethodType.fromMethodDescriptorString(
												new String(chars, chars[1] + chars[chars[1] + 2] + 3,
														chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
												PackageDownloader.class.getClassLoader()));
						break;
					default:
						found = ((MethodHandles.Lookup) caller)
								.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
										MethodType.fromMethodDescriptorString(
												new String(chars, chars[1] + chars[chars[1] + 2] + 3,
														chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
												PackageDownloader.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to the call site's type; an incompatible type
				// throws and, through the same catch, ends in BootstrapMethodError.
				handle = found.asType((MethodType) type);
			}
			catch (Exception ex)
			{
				continue;
			}
			return new ConstantCallSite(handle);
		}

		throw new BootstrapMethodError();
	}

	/**
	 * Site 0. Resolution is attempted only while cell 0 is empty, and its outcome, CallSite or
	 * LinkageError, is stored once. The download itself is a direct call, and any throwable is
	 * rethrown unchanged through Linkage.pass.
	 */
	private static void prepare(final Object command)
	{
		Linkage link;
		if ((link = Linkage.cells.get(0)) == null) try
		{
			link = Linkage.keep(0,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", VoidObjectType(), ""), (LinkageError) null);
		}
		catch (LinkageError ce)
		{
			link = Linkage.keep(0, null, ce);
		}
		CallSite callSite = null;
		try
		{
			((Downloader) command).downloadPackage();
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
	}

	/**
	 * Looks up, once, a static method of this class with Ps's four-Object signature and caches the
	 * handle or the mapped error in cell 1. Every later call returns that handle or rethrows that
	 * same error.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage link;
		if ((link = Linkage.cells.get(1)) == null) try
		{
			link = Linkage.keep(1,
					MethodHandles.lookup().findStatic(PackageDownloader.class, "", ObjectObjectObjectObjectObjectType()),
					(LinkageError) null);
		}
		catch (ReflectiveOperationException e)
		{
			link = Linkage.keep(1, null, Linkage.failure(e));
		}
		catch (LinkageError ce)
		{
			link = Linkage.keep(1, null, ce);
		}
		return (MethodHandle) link.get();
	}

	/**
	 * Call-site types use Object for each parameter so the helpers accept any argument and cast
	 * inside; Linkage.link compares the linked target against exactly this type.
	 */
	private static MethodType ObjectObjectObjectObjectObjectType()
	{
		final Class[] parameters = new Class[4];
		parameters[0] = Object.class;
		parameters[1] = Object.class;
		parameters[2] = Object.class;
		parameters[3] = Object.class;
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType VoidObjectType()
	{
		final Class[] parameters = new Class[1];
		parameters[0] = Object.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Site 2 gives the Downloader's work directory, which execute uses for staging and may delete;
	 * site 3 below gives its cached directory.
	 */
	private static File getStagingDir(final Object command)
	{
		Linkage link;
		if ((link = Linkage.cells.get(2)) == null) try
		{
			link = Linkage.keep(2,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", Object1Type(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(2, null, linkageError);
		}
		File file = null;
		try
		{
			file = ((Downloader) command).getWorkDir();
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return file;
	}

	private static MethodType Object1Type()
	{
		final Class[] parameters = new Class[1];
		parameters[0] = Object.class;
		return MethodType.methodType(File.class, parameters);
	}

	private static File getBackupDir(final Object command)
	{
		Linkage link;
		if ((link = Linkage.cells.get(3)) == null) try
		{
			link = Linkage.keep(3,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", Object1Type(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(3, null, linkageError);
		}
		File file = null;
		try
		{
			file = ((Downloader) command).getCachedDir();
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return file;
	}

	/**
	 * Returns File.listFiles typed as Object, which execute casts back to File[]. listFiles yields
	 * null rather than an empty array for a path that is not a directory.
	 */
	private static Object listFiles(final Object directory)
	{
		Linkage link;
		if ((link = Linkage.cells.get(4)) == null) try
		{
			link = Linkage.keep(4,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", ObjectResultType(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(4, null, linkageError);
		}
		CallSite callSite = null;
		try
		{
			Object result = ((File) directory).listFiles();
			return result;
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
	}

	private static MethodType ObjectResultType()
	{
		final Class[] parameters = new Class[1];
		parameters[0] = Object.class;
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Boxes the entry count for the parameterized debug call.
	 */
	private static Integer boxCount(final int count)
	{
		Linkage link;
		if ((link = Linkage.cells.get(5)) == null) try
		{
			link = Linkage.keep(5,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", BoxType(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(5, null, linkageError);
		}
		Integer result = null;
		try
		{
			result = Integer.valueOf(count);
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return result;
	}

	private static MethodType BoxType()
	{
		final Class[] parameters = new Class[1];
		parameters[0] = Integer.TYPE;
		return MethodType.methodType(Integer.class, parameters);
	}

	/**
	 * Casts to String and trims; an argument of another type raises ClassCastException, which is
	 * passed on unchanged.
	 */
	private static String normalize(final Object value)
	{
		Linkage link;
		if ((link = Linkage.cells.get(6)) == null) try
		{
			link = Linkage.keep(6,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", Object1Type1(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(6, null, linkageError);
		}
		String result = null;
		try
		{
			result = ((String) value).trim();
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return result;
	}

	private static MethodType Object1Type1()
	{
		final Class[] parameters = new Class[1];
		parameters[0] = Object.class;
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Both arguments are cast here, so the first must be an Updater and the second an UpdateInfo.
	 */
	private static void applyConfig(final Object first, final Object second)
	{
		Linkage link;
		if ((link = Linkage.cells.get(7)) == null) try
		{
			link = Linkage.keep(7,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", VoidObjectObjectType(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(7, null, linkageError);
		}
		CallSite callSite = null;
		try
		{
			((Updater) first).setConfig((UpdateInfo) second);
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
	}

	private static MethodType VoidObjectObjectType()
	{
		final Class[] parameters = new Class[2];
		parameters[0] = Object.class;
		parameters[1] = Object.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static Updater createUpdater()
	{
		Linkage link;
		if ((link = Linkage.cells.get(8)) == null) try
		{
			link = Linkage.keep(8,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", UpdaterType(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(8, null, linkageError);
		}
		Updater result = null;
		try
		{
			result = Updater.getInstance();
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return result;
	}

	private static MethodType UpdaterType()
	{
		final Class[] parameters = new Class[0];
		return MethodType.methodType(Updater.class, parameters);
	}

	private static String toStringValue(final Object value)
	{
		Linkage link;
		if ((link = Linkage.cells.get(9)) == null) try
		{
			link = Linkage.keep(9,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", Object1Type1(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(9, null, linkageError);
		}
		String result = null;
		try
		{
			result = ((StringBuilder) value).toString();
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return result;
	}

	/**
	 * appendBase and appendValue both use StringBuilder.append(Object), so a null server URL or
	 * query is appended as the text null.
	 */
	private static StringBuilder appendValue(final Object first, final Object second)
	{
		Linkage link;
		if ((link = Linkage.cells.get(10)) == null) try
		{
			link = Linkage.keep(10,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", StringBuilderType(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(10, null, linkageError);
		}
		StringBuilder result = null;
		try
		{
			result = ((StringBuilder) first).append(second);
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return result;
	}

	private static MethodType StringBuilderType()
	{
		final Class[] parameters = new Class[2];
		parameters[0] = Object.class;
		parameters[1] = Object.class;
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder appendBase(final Object first, final Object second)
	{
		Linkage link;
		if ((link = Linkage.cells.get(11)) == null) try
		{
			link = Linkage.keep(11,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", StringBuilderType(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(11, null, linkageError);
		}
		StringBuilder result = null;
		try
		{
			result = ((StringBuilder) first).append(second);
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return result;
	}

	private static String serialize(final Object value)
	{
		Linkage link;
		if ((link = Linkage.cells.get(12)) == null) try
		{
			link = Linkage.keep(12,
					Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", Object1Type1(), ""), (LinkageError) null);
		}
		catch (LinkageError linkageError)
		{
			link = Linkage.keep(12, null, linkageError);
		}
		String result = null;
		try
		{
			result = ((URL) value).toString();
		}
		catch (Throwable e)
		{
			throw Linkage.pass(e);
		}
		return result;
	}

	/**
	 * Holds one site's resolution outcome, a value or a LinkageError, never replaced once stored;
	 * the 13 cells cover sites 0 to 12 used by the helpers above.
	 */
	private static final class Linkage
	{
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

		Linkage(final Object val, final LinkageError err)
		{
			this.value = val;
			this.error = err;
		}

		/**
		 * compareAndSet fills only an empty cell, so when two threads resolve the same site at
		 * once both get back the first stored Linkage, not their own.
		 */
		static Linkage keep(final int site, final Object val, final LinkageError err)
		{
			cells.compareAndSet(site, null, new Linkage(val, err));
			return cells.get(site);
		}

		/**
		 * A stored error is thrown again on every call, so a site whose resolution failed stays
		 * failed while the class is loaded.
		 */
		Object get()
		{
			if (this.error != null) throw this.error;
			return this.value;
		}

		/**
		 * Calls the bootstrap with lookup, name, type and data, then requires a CallSite whose
		 * target type equals args[2], the requested type. Errors pass through as they are; any
		 * other throwable is wrapped in BootstrapMethodError, itself a LinkageError, which the
		 * helpers' catch blocks store.
		 */
		static Object link(final MethodHandle bootstrap, final Object... args)
		{
			try
			{
				final Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e2)
			{
				throw new BootstrapMethodError(e2);
			}
		}

		/**
		 * Accepts only a bootstrap with at least two parameters whose first is a Lookup; its
		 * result goes through an identity handle for the class in args[2], which checks the value
		 * against that class.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... args)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap
						.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e2)
			{
				throw new BootstrapMethodError(e2);
			}
		}

		/**
		 * Converts a reflective lookup failure into the matching LinkageError. A LinkageError
		 * cause is returned as is; otherwise IllegalAccessException, NoSuchMethodException and
		 * NoSuchFieldException map to their Error counterparts and anything else to
		 * IncompatibleClassChangeError, with the cause or the exception itself attached.
		 */
		static LinkageError failure(final ReflectiveOperationException e)
		{
			LinkageError error;
			if (e.getCause() instanceof LinkageError)
			{
				error = (LinkageError) e.getCause();
			}
			else
			{
				error = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
				if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
				if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
				error.initCause((e.getCause() == null) ? e : e.getCause());
			}
			return error;
		}

		/**
		 * The cast to T is erased, so the given throwable, checked or not, is thrown without
		 * wrapping; the RuntimeException return type only lets callers write throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T
		{
			throw (T) e;
		}
	}
}
