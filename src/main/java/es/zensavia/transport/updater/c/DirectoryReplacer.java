/*
 * Restores the version directory from the backup directory as one update step: execute pauses,
 * deletes every entry currently in the version directory, then copies the backup tree into it. The
 * private helpers that box values, list children and describe files each first link a call site
 * through the bootstrap method wq and store the outcome in a shared Linkage cell, then perform
 * their plain operation directly. Each cell is filled at most once, so the first linking attempt,
 * successful or failed, is the one every later call sees. wq turns a keyed character payload into
 * a class, a method name and a descriptor, and returns a constant call site bound to that method.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.StepUtils;

/**
 * Reemplaza el contenido de un directorio existente por el del paquete de actualización:
 * borra los elementos actuales del directorio destino y copia en él el directorio origen.
 */
public class DirectoryReplacer implements UpdateStep {
  private static final Logger LOG = LoggerFactory.getLogger(DirectoryReplacer.class);

  @Override
  public final boolean execute(final UpdateInfo request) {
    // Data flows from the backup directory into the version directory, so the backup's contents
    // become the new version contents.
    File target = request.getVersionDir();
    final File source = request.getBackupDir();
    try {
      LOG.debug(n$f.m(""), source, target);

      LOG.debug(n$f.m(""), boxInt(30));
      // The pause happens before anything is deleted.
      StepUtils.pause(30);

      // Only direct children are removed and the target directory itself stays; if the target is
      // missing or unreadable, listFiles yields null and the loop throws NullPointerException
      // instead of StepException.
      for (File child : (File[]) (listChildren(target))) {
        LOG.debug(n$f.m(""), describe(child));
        // deleteQuietly removes files and whole subtrees without throwing; a false result is only
        // logged, so a failed delete does not stop the copy.
        boolean deleted = FileUtils.deleteQuietly(child);
        LOG.debug(n$f.m(""), boxBoolean(deleted));
      }
      LOG.debug(n$f.m(""));
      // copyDirectory creates target if needed and copies source's contents into it; because an
      // IOException is wrapped rather than reported as false, the method only ever returns true.
      FileUtils.copyDirectory(source, target);
      return true;
    } catch (IOException e) {
      throw new StepException(this, e);
    }
  }

  // Método de arranque de las llamadas dinámicas: descifra la clase, el nombre y el descriptor
  // del método destino a partir de la clave y los datos cifrados.
  private static Object wq(Object key, Object key2, Object type, Object payload) {
    try {
      char[] keyBytes;
      try {
        keyBytes = (char[]) key2;
      } catch (Exception e) {
        keyBytes = ((String) key2).toCharArray();
      }
      // The first eight characters of key2 form four 32-bit words, each with the odd-index char in
      // the high half and the even-index char in the low half; for example chars 0 and 1 build
      // keys[0]. A shorter key throws and ends in BootstrapMethodError.
      int[] keys = new int[4];
      keys[0] = keyBytes[1] << 16 | keyBytes[0];
      keys[1] = keyBytes[3] << 16 | keyBytes[2];
      keys[2] = keyBytes[5] << 16 | keyBytes[4];
      keys[3] = keyBytes[7] << 16 | keyBytes[6];

      // payload may be a char array or a String; a char array is rewritten in place.
      char[] ephemeral;
      try {
        ephemeral = (char[]) payload;
      } catch (Exception e) {
        ephemeral = ((String) payload).toCharArray();
      }

      int key0 = 0;
      int key1 = 0;
      int key2Value = 0;
      int key3 = 0;
      for (int i = 0; i < ephemeral.length; i++) {
        if ((i % 8) == 0) {
          // At index 0 and every eighth index after it, the four accumulators run 48 more mixing
          // rounds, each adding keys[j % 4] + j, so the XOR stream depends on position as well as
          // the key.
          for (int j = 0; j <= 47; j++) {
            key1 += key0 + ((key0 << 6) ^ (key0 >> 8)) + (keys[j % 4] + j);
            key0 += key1 + ((key1 << 6) ^ (key1 >> 8)) + (keys[j % 4] + j);
            key3 += key2Value + ((key2Value << 6) ^ (key2Value >> 8)) + (keys[j % 4] + j);
            key2Value += key3 + ((key3 << 6) ^ (key3 >> 8)) + (keys[j % 4] + j);
          }
        }
        // Positions 0 and 4 use the high 16 bits of key0, 2 and 6 the high 16 bits of key2Value,
        // and 1, 5, 3 and 7 use key1 and key3 cut to their low 16 bits by the char cast; the
        // default branch is unreachable.
        switch (i % 8) {
          case 0:
            ephemeral[i] = (char) ((key0 >> 16) ^ ephemeral[i]);
            break;
          case 1:
            ephemeral[i] = (char) (key1 ^ ephemeral[i]);
            break;
          case 2:
            ephemeral[i] = (char) ((key2Value >> 16) ^ ephemeral[i]);
            break;
          case 3:
            ephemeral[i] = (char) (key3 ^ ephemeral[i]);
            break;
          case 4:
            ephemeral[i] = (char) ((key0 >> 16) ^ ephemeral[i]);
            break;
          case 5:
            ephemeral[i] = (char) (key1 ^ ephemeral[i]);
            break;
          case 6:
            ephemeral[i] = (char) ((key2Value >> 16) ^ ephemeral[i]);
            break;
          case 7:
            ephemeral[i] = (char) (key3 ^ ephemeral[i]);
            break;
          default:
            break;
        }
      }

      // Layout after unmasking: ephemeral[1] is the class-name length and the name starts at index
      // 2, the next char holds the method-name length, and the descriptor fills the rest. For
      // example, with ephemeral[1] = 5 the class name is chars 2 to 6, ephemeral[7] = n gives the
      // method name at 8 onward, and the descriptor starts at 8 + n.
      Class<?> cls =
          Class.forName(
              new String(ephemeral, 2, ephemeral[1]));
      MethodHandle handle;
      // A first character of 184 resolves a static method and any other value a virtual one; both
      // resolve the descriptor with this class's loader.
      switch (ephemeral[0]) {
        case 184:
          handle =
              ((MethodHandles.Lookup) key)
                  .findStatic(
                      cls,
                      new String(ephemeral, ephemeral[1] + 3, ephemeral[ephemeral[1] + 2]),
                      MethodType.fromMethodDescriptorString(
                          new String(
                              ephemeral,
                              ((ephemeral[1] + ephemeral[ephemeral[1] + 2]) + 3),
                              ephemeral.length - ((ephemeral[1] + ephemeral[ephemeral[1] + 2]) + 3)),
                          DirectoryReplacer.class.getClassLoader()));
          break;
        default:
          handle =
              ((MethodHandles.Lookup) key)
                  .findVirtual(
                      cls,
                      new String(ephemeral, ephemeral[1] + 3, ephemeral[ephemeral[1] + 2]),
                      MethodType.fromMethodDescriptorString(
                          new String(
                              ephemeral,
                              ((ephemeral[1] + ephemeral[ephemeral[1] + 2]) + 3),
                              ephemeral.length - ((ephemeral[1] + ephemeral[ephemeral[1] + 2]) + 3)),
                          DirectoryReplacer.class.getClassLoader()));
          break;
      }
      // asType adapts the handle to the requested type, which is exactly the type Linkage.site
      // later compares against.
      return new ConstantCallSite(handle.asType((MethodType) type));
    } catch (Exception e) {
      // Any failure, including a short key or a malformed layout, becomes a BootstrapMethodError
      // with no cause.
      throw new BootstrapMethodError();
    }
  }

  private static Integer boxInt(final int value) {
    // Cell 0 is linked only on first use; a LinkageError is stored rather than thrown, and the
    // result still comes straight from Integer.valueOf.
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    intType(),
                    ""),
                (LinkageError) null);
      } catch (LinkageError error) {
        cached = Linkage.keep(0, null, error);
      }
    }
    try {
      return Integer.valueOf(value);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable unchanged, even a checked one.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Unlike the value helpers, this one calls get, so a stored linking failure is thrown again on
    // every call.
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(DirectoryReplacer.class, "", bootstrapType()),
                (LinkageError) null);
      } catch (ReflectiveOperationException e) {
        // A reflective lookup exception is converted into the matching LinkageError before being
        // stored.
        cached = Linkage.keep(1, (MethodHandle) null, Linkage.failure(e));
      } catch (LinkageError error) {
        cached = Linkage.keep(1, (MethodHandle) null, error);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType bootstrapType() {
    // Matches wq's signature: four Object parameters returning Object.
    return MethodType.methodType(
        Object.class, new Class<?>[] {Object.class, Object.class, Object.class, Object.class});
  }

  private static MethodType intType() {
    return MethodType.methodType(Integer.class, new Class<?>[] {int.class});
  }

  private static Object listChildren(final Object directory) {
    // Same lazy linking as boxInt, in cell 2; the returned array is null when the directory cannot
    // be listed.
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                2,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    objectType(),
                    ""),
                (LinkageError) null);
      } catch (LinkageError error) {
        cached = Linkage.keep(2, null, error);
      }
    }
    try {
      return ((File) directory).listFiles();
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType objectType() {
    return MethodType.methodType(Object.class, new Class<?>[] {Object.class});
  }

  private static String describe(final Object file) {
    // Cell 3; returns the absolute path used in the per-child log line.
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringType(),
                    ""),
                (LinkageError) null);
      } catch (LinkageError error) {
        cached = Linkage.keep(3, null, error);
      }
    }
    try {
      return ((File) file).getAbsolutePath();
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class<?>[] {Object.class});
  }

  private static Boolean boxBoolean(final boolean value) {
    // Cell 4; boxes the delete result for logging.
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                4,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    booleanType(),
                    ""),
                (LinkageError) null);
      } catch (LinkageError error) {
        cached = Linkage.keep(4, null, error);
      }
    }
    try {
      return Boolean.valueOf(value);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType booleanType() {
    return MethodType.methodType(Boolean.class, new Class<?>[] {boolean.class});
  }

  /**
   * Holds one linking outcome per index 0 to 4: either the linked value or the error that
   * prevented it.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps only the first entry stored at an index, so racing callers all return
      // the same winner.
      cells.compareAndSet(index, (Linkage) null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored failure is rethrown on each read instead of returning null.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments are lookup, name, type and payload in that order, so arguments[2] is the
     * MethodType the target must have.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object callSite = bootstrap.invokeWithArguments(arguments);
        if (callSite instanceof CallSite) {
          if (((CallSite) callSite).getTarget().type().equals(arguments[2])) {
            return callSite;
          }
          throw new WrongMethodTypeException();
        }
        throw new ClassCastException();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first; the result is
        // passed through identity on the class in arguments[2].
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      // The checks run in order and a later match replaces the default
      // IncompatibleClassChangeError.
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original cause when present, otherwise the reflective exception itself.
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
