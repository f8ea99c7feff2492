package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.c.ApplicationStopper;
import es.zensavia.transport.updater.c.PackageInstaller;
import es.zensavia.transport.updater.c.RestartAction;
import es.zensavia.transport.updater.c.UpdateReporter;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orquesta los pasos del flujo de actualizacion.
 */
public class Updater {

	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(Updater.class);   

	/** Lock para evitar la concurrencia de llamadas al run(). */
	private final ReentrantLock lock = newLock();
	/**
	 * Configuracion de los pasos.
	 */
	private UpdateInfo config;

	/**
	 * Define la {@link UpdateInfo}.
	 *
	 * @param config
	 *            configuracion
	 */
	public final void setConfig(final UpdateInfo config) {
		this.config = config;
	}

	/** Constructor privado. */
	private Updater() {
	}

	/**
	 * Devuelve la instancia del actualizador.
	 *
	 * @return instancia
	 */
	public static Updater getInstance() {
		return instance();
	}

	/**
	 * Ejecuta los pasos de actualizacion; si alguno falla y la configuracion lo indica,
	 * ejecuta el rollback.
	 */
	public final void run() {
		log.info(d$Main.P(""));
		
		log.debug(d$Main.P(""));

		if (!tryLock(lock)) {
			log.warn(d$Main.P(""));
			return;
		}

		log.debug(d$Main.P(""));
		try {
			if (config == null) {
				log.debug(d$Main.P(""), config);
				throw new IllegalStateException(d$Main.P(""));
			}

			final List<UpdateStep> steps = new ArrayList<>();
			steps.add(new ApplicationStopper());
			steps.add(new es.zensavia.transport.updater.c.CopyInstaller());
			steps.add(new PackageInstaller());
			steps.add(new es.zensavia.transport.updater.c.ConfigSyncUpdater());
			steps.add(new RestartAction());
			steps.add(new UpdateReporter());

			try {
				for (final UpdateStep step : steps) {
					final String name = nameOf(step.getClass());
					log.info(d$Main.P(""), name);
					final boolean over = step.execute(config);
					log.info(d$Main.P(""), name);
					if (!over) {
						log.info(d$Main.P(""));
						break;
					}
				}
				log.info(d$Main.P(""));
			} catch (final StepException e) {
				final UpdateStep failed = stepOf(e);
				log.error(textOf(
						append(new StringBuilder(d$Main.P("")),
						failed)),
						e);
				if (config.isRollbackApplication()) {
					rollback();
				}
			}
		} finally {
			// liberar siempre el lock
			unlock(lock);

			log.debug(d$Main.P(""));
		}
	}

	/**
	 * Ejecuta el rollback de los pasos.
	 *
	 * @throws IllegalStateException
	 *             si no hay configuracion
	 */
	private void rollback() {
		if (config == null) {
			log.debug(d$Main.P(""), config);
			throw new IllegalStateException(d$Main.P(""));
		}

		final List<UpdateStep> steps = stepsFor(config);
		for (final UpdateStep step : steps) {
			final String name = nameOfRollback(step.getClass());
			log.info(d$Main.P(""), name);
			final boolean over = step.execute(config);
			log.info(d$Main.P(""), name);
			if (!over) {
				log.info(d$Main.P(""));
				break;
			}
		}

		log.info(d$Main.P(""));
	}

	/**
	 * Indica si el actualizador puede ejecutarse.
	 * 
	 * @return true si esta listo para ejecutar
	 */
	public final boolean isReady() {
		if (config != null && config.getUnpackedDir() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Constructor de paquete.
	 *
	 * @param b
	 *            sin uso
	 */
	Updater(byte b) {
		this();
	}

	/** Guarda la unica instancia del actualizador. */
	private static final class Holder {
		/** Instancia. */
		static final Updater INSTANCE = new Updater((byte) 0);
	}

	/**
	 * Bootstrap method.
	 * 
	 * @param lookup
	 *            lookup
	 * @param invocationName
	 *            invocation name
	 * @param invocationType
	 *            invocation type
	 * @param encryptedParts
	 *            encrypted parts
	 * @return call site
	 */
	private static Object yr(Object lookup, Object invocationName, Object invocationType, Object encryptedParts) {
		char[] decryptedParts = null;
		for (boolean exit = false; !exit;) {
			try {
				// Retrieves the data to decrypt the strings
				int x0 = 0, x1 = 0, x2 = 0, x3 = 0;
				final int[] keys = new int[4];
				char[] keyChar;
				try {
					keyChar = (char[]) invocationName;
				} catch (final ClassCastException e) {
					keyChar = ((String) invocationName).toCharArray();
				}
				keys[0] = (keyChar[1] << 16) | keyChar[0];
				keys[1] = (keyChar[3] << 16) | keyChar[2];
				keys[2] = (keyChar[5] << 16) | keyChar[4];
				keys[3] = (keyChar[7] << 16) | keyChar[6];

				// Decrypt the strings
				char[] encrypt;
				try {
					encrypt = (char[]) encryptedParts;
				} catch (final ClassCastException e) {
					encrypt = ((String) encryptedParts).toCharArray();
				}
				for (int r, i = 0, j = encrypt.length; i < j; i++) {
					if ((i % 8) == 0) {
						for (r = 0; r <= 47; r++) {
							x1 += x0 + ((x0 << 6) ^ (x0 >> 8)) + (keys[r % 4] + r); x0 += x1 + ((x1 << 6) ^ (x1 >> 8)) + (keys[r % 4] + r);
							x3 += x2 + ((x2 << 6) ^ (x2 >> 8)) + (keys[r % 4] + r); x2 += x3 + ((x3 << 6) ^ (x3 >> 8)) + (keys[r % 4] + r);
						}
					}

					switch (i % 8) {
						case 0: encrypt[i] = ((char) (encrypt[i] ^ (x0 >> 16))); break;
						case 1: encrypt[i] = ((char) (encrypt[i] ^ x1)); break;
						case 2: encrypt[i] = ((char) (encrypt[i] ^ (x2 >> 16))); break;
						case 3: encrypt[i] = ((char) (encrypt[i] ^ x3)); break;
						case 4: encrypt[i] = ((char) (encrypt[i] ^ (x0 >> 16))); break;
						case 5: encrypt[i] = ((char) (encrypt[i] ^ x1)); break;
						case 6: encrypt[i] = ((char) (encrypt[i] ^ (x2 >> 16))); break;
						case 7: encrypt[i] = ((char) (encrypt[i] ^ x3));
					}
				}

				decryptedParts = encrypt;
				exit = true;
			} catch (final Exception e) {
				throw new BootstrapMethodError();
			}
		}

		try {
			/* The first char holds the kind of call (static or virtual) */
			final MethodHandle methodHandle;
			final Class<?> targetClass = Class.forName(new String(decryptedParts, 2, decryptedParts[1]));
			switch (decryptedParts[0]) {
				case '\u00b8':
					methodHandle = ((MethodHandles.Lookup) lookup).findStatic(targetClass,
							new String(decryptedParts, decryptedParts[1] + 3, decryptedParts[decryptedParts[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(decryptedParts, decryptedParts[1] + decryptedParts[decryptedParts[1] + 2] + 3, decryptedParts.length
											- (decryptedParts[1] + decryptedParts[decryptedParts[1] + 2] + 3)), Updater.class.getClassLoader()));
					break;
				default:
					methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(targetClass,
							new String(decryptedParts, decryptedParts[1] + 3, decryptedParts[decryptedParts[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(decryptedParts, decryptedParts[1] + decryptedParts[decryptedParts[1] + 2] + 3, decryptedParts.length
											- (decryptedParts[1] + decryptedParts[decryptedParts[1] + 2] + 3)), Updater.class.getClassLoader()));
					break;
			}

			return new ConstantCallSite(methodHandle.asType((MethodType) invocationType));
		} catch (final Exception e) {
			throw new BootstrapMethodError();
		}
	}


	/** Cachea el resultado del enlace de cada sitio de llamada. */
	private static final class Linkage {
		/** Array global que contiene las instancias. */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
		/** Objeto de referencia. */
		final Object value;
		/** Error de enlace. */
		final LinkageError error;

		/**
		 * Constructor.
		 * 
		 * @param value Objeto de referencia.
		 * @param error Error de enlace.
		 */
		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Almacena la instance.
		 * 
		 * @param i Indice donde se almacena el valor.
		 * @param v Objeto de referencia.
		 * @param e Error de enlace.
		 * @return La celda almacenada en el indice.
		 */
		static Linkage keep(final int i, final Object v, final LinkageError e) {
			cells.compareAndSet(i, null, new Linkage(v, e));
			return cells.get(i);
		}

		/**
		 * Recupera el valor.
		 *
		 * @return La instancia
		 * @throws LinkageError si ha habido algun error
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap method and checks the resulting {@link java.lang.invoke.CallSite}.
		 * 
		 * @param callSite The bootstrap method handle
		 * @param args The bootstrap arguments
		 * @return The call site
		 */
		static Object site(
				final MethodHandle callSite,
				final Object... args) {
			try {
				final Object result = callSite.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Invokes a bootstrap method that yields a constant value.
		 * 
		 * @param callSite The bootstrap method handle
		 * @param args The bootstrap arguments
		 * @return The constant value
		 */
		static Object constant(final MethodHandle callSite,
				final Object... args) {
			try {
				if (callSite.type().parameterCount() < 2
						|| callSite.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(callSite.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Dado un exception de reflexion obtiene el LinkageError equivalente.
		 * 
		 * @param e
		 *            exception de reflexion
		 * @return el LinkageError equivalente
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}

			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}

			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}

			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}

			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		/**
		 * Propaga exception.
		 * 
		 * @param <T> Exception propagada.
		 * @param x Exception que lanzar.
		 * @throws T Exception que se propaga.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
			throw (T) x;
		}
	}

	/**
	 * Local varible reference of a dynamic call site of bootstrap method.
	 *
	 * @return Returns the bootstrap method handle.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cell = Linkage.cells.get(1);
		if (cell == null) {
			try {
				cell = Linkage.keep(1, MethodHandles.lookup().findStatic(Updater.class, "",
						bootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				cell = Linkage.keep(1, null, Linkage.failure(e));
			} catch (final LinkageError e) {
				cell = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Local type reference of a bootstrap method.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class,
				Object.class, Object.class });
	}

	/**
	 * Local varible reference of a dynamic call site for Lock.
	 *
	 * @return the instance of the var
	 */
	private static ReentrantLock newLock() {
		Linkage cell;
		if ((cell = Linkage.cells.get(0)) == null) {
			try {
				cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						newLockType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(0, null, e);
			}
		}
		try {
			return new ReentrantLock();
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for Lock.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType newLockType() {
		return MethodType.methodType(ReentrantLock.class, new Class<?>[] {});
	}

	/**
	 * Local varible reference of a dynamic call site for instance.
	 *
	 * @return the instance of the var
	 */
	private static Updater instance() {
		Linkage cell;
		if ((cell = Linkage.cells.get(2)) == null) {
			try {
				cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						instanceType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(2, null, e);
			}
		}
		try {
			return Holder.INSTANCE;
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for instance.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType instanceType() {
		return MethodType.methodType(Updater.class, new Class<?>[] {});
	}

	/**
	 * Local varible reference of a dynamic call site for tryLock.
	 *
	 * @return the result of the call
	 */
	private static boolean tryLock(final Object param0) {
		Linkage cell;
		if ((cell = Linkage.cells.get(3)) == null) {
			try {
				cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						tryLockType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(3, null, e);
			}
		}
		try {
			return ((ReentrantLock) param0).tryLock();
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for tryLock.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType tryLockType() {
		return MethodType.methodType(boolean.class, new Class<?>[] { Object.class });
	}

	/**
	 * Local varible reference of a dynamic call site for name.
	 *
	 * @return the result of the call
	 */
	private static String nameOf(final Object param0) {
		Linkage cell;
		if ((cell = Linkage.cells.get(4)) == null) {
			try {
				cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						nameType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(4, null, e);
			}
		}
		try {
			return ((Class<?>) param0).getSimpleName();
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for name.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType nameType() {
		return MethodType.methodType(String.class, new Class<?>[] { Object.class });
	}

	/**
	 * Local varible reference of a dynamic call site for step.
	 *
	 * @return the result of the call
	 */
	private static UpdateStep stepOf(final Object param0) {
		Linkage cell;
		if ((cell = Linkage.cells.get(5)) == null) {
			try {
				cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						stepType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(5, null, e);
			}
		}
		try {
			return ((StepException) param0).getStep();
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for step.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType stepType() {
		return MethodType.methodType(UpdateStep.class, new Class<?>[] { Object.class });
	}

	/**
	 * Local varible reference of a dynamic call site for text.
	 *
	 * @return the result of the call
	 */
	private static String textOf(final Object param0) {
		Linkage cell;
		if ((cell = Linkage.cells.get(6)) == null) {
			try {
				cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						nameType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(6, null, e);
			}
		}
		try {
			return ((StringBuilder) param0).toString();
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}

	/**
	 * Local varible reference of a dynamic call site for append.
	 *
	 * @return the result of the call
	 */
	private static StringBuilder append(final Object param0, final Object param1) {
		Linkage cell;
		if ((cell = Linkage.cells.get(7)) == null) {
			try {
				cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						appendType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(7, null, e);
			}
		}
		try {
			return ((StringBuilder) param0).append(param1);
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for append.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType appendType() {
		return MethodType.methodType(StringBuilder.class,
				new Class<?>[] { Object.class, Object.class });
	}

	/**
	 * Local varible reference of a dynamic call site for unlock.
	 */
	private static void unlock(final Object param2) {
		Linkage cell;
		if ((cell = Linkage.cells.get(8)) == null) {
			try {
				cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						unlockType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(8, null, e);
			}
		}
		try {
			((ReentrantLock) param2).unlock();
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for unlock.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType unlockType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class });
	}

	/**
	 * Local varible reference of a dynamic call site for steps.
	 *
	 * @return the result of the call
	 */
	private static List stepsFor(final Object param0) {
		Linkage cell;
		if ((cell = Linkage.cells.get(9)) == null) {
			try {
				cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						stepsType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(9, null, e);
			}
		}
		try {
			return UpdateUtils.tasks((UpdateInfo) param0);
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
	/**
	 * Local type reference for steps.
	 *
	 * @return the bootstrap type
	 */
	private static MethodType stepsType() {
		return MethodType.methodType(List.class, new Class<?>[] { Object.class });
	}

	/**
	 * Local varible reference of a dynamic call site for rollback name.
	 *
	 * @return the result of the call
	 */
	private static String nameOfRollback(final Object param0) {
		Linkage cell;
		if ((cell = Linkage.cells.get(10)) == null) {
			try {
				cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						nameType(), ""), null);
			} catch (LinkageError e) {
				cell = Linkage.keep(10, null, e);
			}
		}
		try {
			return ((Class<?>) param0).getSimpleName();
		} catch (Throwable ex) {
			throw Linkage.<RuntimeException>pass(ex);
		}
	}
}
