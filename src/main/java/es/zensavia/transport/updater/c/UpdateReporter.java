package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.a.NetworkStatus;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.StepUtils;

public class UpdateReporter implements UpdateStep {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateReporter.class);

	@Override
	public final boolean execute(final UpdateInfo value) {
		final String packageVersion = value.getPackageVersion();
		final String reportUrl = value.getReportUrl();

		final String url = callSite0(callSite1(callSite2(new StringBuilder(), reportUrl),
				StepUtils.formatQuery(n$f.m(""), new String[] { packageVersion })));
		LOG.debug(n$f.m(""), url);
		try {
			if (! NetworkStatus.getInstance().isConnected()) {
				throw new IOException(n$f.m(""));
			}
			final String response = IOUtils.toString(new URL(url), n$f.m(""));
			LOG.debug(response);
		} catch (final Exception ex) {
			LOG.error(n$f.m(""), url, ex);
		}
		return true;
	}

	/**
	 * Bootstrap method: decodes the owner class, member name and descriptor packed in
	 * {@code encoded} with {@code key} and links a constant call site of {@code type}.
	 */
	private static Object bO(final Object caller, final Object key, final Object type, final Object encoded) {
		final MethodHandle handle;
		try {
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			final int[] keyWords = new int[4];
			char[] keyChars;
			try {
				keyChars = (char[]) key;
			} catch (final Exception ex) {
				keyChars = ((String) key).toCharArray();
			}
			keyWords[0] = keyChars[1] << 16 | keyChars[0];
			keyWords[1] = keyChars[3] << 16 | keyChars[2];
			keyWords[2] = keyChars[5] << 16 | keyChars[4];
			keyWords[3] = keyChars[7] << 16 | keyChars[6];
			char[] data;
			try {
				data = (char[]) encoded;
			} catch (final Exception ex) {
				data = ((String) encoded).toCharArray();
			}
			final int length = data.length;
			for (int pos = 0; pos < length; pos++) {
				// refresh the key stream every eight characters
				if (pos % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
					}
				}
				switch (pos % 8) {
					case 0:
						data[pos] = (char) (state0 >> 16 ^ data[pos]);
						break;
					case 1:
						data[pos] = (char) (state1 ^ data[pos]);
						break;
					case 2:
						data[pos] = (char) (state2 >> 16 ^ data[pos]);
						break;
					case 3:
						data[pos] = (char) (state3 ^ data[pos]);
						break;
					case 4:
						data[pos] = (char) (state0 >> 16 ^ data[pos]);
						break;
					case 5:
						data[pos] = (char) (state1 ^ data[pos]);
						break;
					case 6:
						data[pos] = (char) (state2 >> 16 ^ data[pos]);
						break;
					case 7:
						data[pos] = (char) (state3 ^ data[pos]);
						break;
					default:
						break;
				}
			}
			// layout: kind, owner length, owner, name length, name, descriptor
			final Class<?> owner = Class.forName(new String(data, 2, data[1]));
			final String name = new String(data, data[1] + 3, data[data[1] + 2]);
			final int descriptorStart = data[1] + data[data[1] + 2] + 3;
			final MethodType methodType = MethodType.fromMethodDescriptorString(
					new String(data, descriptorStart, data.length - descriptorStart),
					UpdateReporter.class.getClassLoader());
			final MethodHandle found;
			switch (data[0]) {
				// invokestatic opcode
				case '\u00b8':
					found = ((MethodHandles.Lookup) caller).findStatic(owner, name, methodType);
					break;
				default:
					found = ((MethodHandles.Lookup) caller).findVirtual(owner, name, methodType);
					break;
			}
			handle = found.asType((MethodType) type);
		} catch (final Exception ex) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	private static String callSite0(final Object target) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.toBind(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return ((StringBuilder) target).toString();
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UpdateReporter.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.toLinkageError(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] array = { Object.class, Object.class, Object.class, Object.class };
		return MethodType.methodType(Object.class, array);
	}

	private static MethodType toStringType()
	{
		Class<?>[] array = new Class[1];

		array[0] = Object.class;

		return MethodType.methodType(String.class, array);
	}

	private static StringBuilder callSite1(final Object target, final Object argument) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.toBind(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return ((StringBuilder) target).append(argument);
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodType appendType(){ return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class}); }

	private static StringBuilder callSite2(final Object target, final Object argument) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.toBind(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return ((StringBuilder) target).append(argument);
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	// ------------------------------------------------------------------------
	/** A lazily linked value, or the linkage error raised while linking it. */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/** Stores the result in the cell unless another thread stored one first, and returns the stored one. */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 *  Replies the callsite object returned by invoking {@code pMethod} with {@code pArguments}
		 *  and throws an error if it is not a callsite of the requested type.
		 *
		 * @param pMethod bootstrap method which creates the callsite object.
		 * @param pArguments the bootstrap arguments; the third one is the expected call site type.
		 * @throws LinkageError if a failure occurred during the binding
		 */
		static Object toBind(MethodHandle pMethod, Object... pArguments) {
			Object made;

			try {
				// create the callsite with the bootstrap method
				made = pMethod.invokeWithArguments(pArguments);

				// check returned type
				if (made instanceof  CallSite == false) throw new ClassCastException();

				// check callsite type
				if (CallSite.class.cast(made).getTarget().type().equals(pArguments[2]) == false) {
					throw new WrongMethodTypeException();
				}

			} catch (Throwable pThrowable) {

				if (pThrowable instanceof Error) throw Error.class.cast(pThrowable);
				throw new BootstrapMethodError(pThrowable);
			}

			return made;
		}

		/**
		 *  Replies the constant returned by invoking {@code pMethod} with {@code pArguments},
		 *  converted to the class given as third argument.
		 *
		 * @param pMethod bootstrap method which takes a lookup as first parameter.
		 * @param pArguments the bootstrap arguments; the third one is the constant's class.
		 * @throws LinkageError if a failure occurred during the binding
		 */
		static Object constant(MethodHandle pMethod, Object... pArguments) {
			Object made;

			// ensure correct bootstrap method type
			try {
				if (pMethod.type().parameterCount() < 2 || pMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				made = MethodHandles.identity((Class<?>) pArguments[2]).invoke(pMethod.invokeWithArguments(pArguments));

			} catch (Throwable pThrowable) {

				if (pThrowable instanceof Error) throw Error.class.cast(pThrowable);
				throw new BootstrapMethodError(pThrowable);
			}

			return made;
		}

		/**
		 *  Replies a linkage error matching {@code pCause}.
		 *
		 * @param pCause exception to transform as error.
		 * @return a new linkage error matching {@code pCause}.
		 */
		static LinkageError toLinkageError(ReflectiveOperationException pCause) {
			if(pCause.getCause() instanceof LinkageError){
				return (LinkageError) pCause.getCause();
			}

			LinkageError ret = new IncompatibleClassChangeError(pCause.getMessage());
			if (pCause instanceof IllegalAccessException) {
				ret = new IllegalAccessError(pCause.getMessage());
			}
			if (pCause instanceof NoSuchMethodException) {
				ret = new NoSuchMethodError(pCause.getMessage());
			}
			if (pCause instanceof NoSuchFieldException) {
				ret = new NoSuchFieldError(pCause.getMessage());
			}
			ret.initCause(pCause.getCause()==null?pCause:pCause.getCause());
			return ret;
		}

		/**
		 * Throws without declaring the checked exception. This is a Java trick to bypass
		 * compiler-time checks.
		 *
		 * @param throwable The checked exception to throw.
		 * @param <T> The type of the checked exception.
		 * @throws T This method will always throw the throwable passed in.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
