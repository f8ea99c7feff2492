/*
 * Runs the application update and the file update as fixed step lists over one UpdateInfo. Each
 * flow is guarded by this runner's ReentrantLock, so an overlapping call on the same runner
 * returns at once instead of waiting. Steps run in list order until one returns false or throws
 * StepException. That exception is logged with its failing step, and when the matching rollback
 * flag is set the recovery steps from UpdateUtils.tasks run. The small helpers first fill a Linked
 * cell by bootstrapping a call site through PZ, then do their plain operation directly.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.c.ApplicationStopper;
import es.zensavia.transport.updater.c.DownloadCleaner;
import es.zensavia.transport.updater.c.FileLinkChecker;
import es.zensavia.transport.updater.c.FileReplacer;
import es.zensavia.transport.updater.c.InitialInstaller;
import es.zensavia.transport.updater.c.LinkChecker;
import es.zensavia.transport.updater.c.PackageDownloader;
import es.zensavia.transport.updater.c.PackageInstaller;
import es.zensavia.transport.updater.c.RestartAction;
import es.zensavia.transport.updater.c.UpdateReporter;
import es.zensavia.transport.updater.c.VersionChecker;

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
 * Ejecuta una actualización principal o secundaria en modo ordenado y excluyente.
 *
 * <p>
 * El flujo es una lista de {@link UpdateStep#execute(UpdateInfo) pasos}: cada paso recibe el contexto, decide
 * si debe continuar ({@code true}/{@code false}) y puede lanzar {@link StepException}. Si un paso
 * lanza {@link StepException}, se loguea el error y, si el contexto lo indica, se ejecutan los
 * pasos de recuperación que proporciona el contexto.</p>
 */
public class UpdateRunner
{
  private static final Logger LOG = LoggerFactory.getLogger( UpdateRunner.class );
  private final ReentrantLock lock = new ReentrantLock();

  /** Orquesta la actualización principal. */
  public final void updateApplication(UpdateInfo ctx) {
    LOG.debug( Main$a.u( "") );
    // tryLock does not wait: if another thread is inside either flow of this runner, the call logs
    // a warning and returns without running anything. Being reentrant, the lock lets the owning
    // thread enter again. It is taken before the try so the finally block only unlocks a held
    // lock.
    if ( ! this.lock.tryLock() ) {
      LOG.warn( Main$a.u( "" ) );
      return;
    }

    LOG.debug( Main$a.u( "") );
    try {
      // The list is fresh per call and its order is the run order; later steps read state that
      // earlier steps stored in ctx.
      final List< UpdateStep > steps = new ArrayList<>();
      steps.add( new InitialInstaller() );
      steps.add( new LinkChecker() );
      steps.add( new PackageDownloader() );
      steps.add( new VersionChecker() );
      steps.add( new ApplicationStopper() );
      steps.add( new es.zensavia.transport.updater.c.CopyInstaller() );
      steps.add( new PackageInstaller() );
      steps.add( new es.zensavia.transport.updater.c.ConfigSyncUpdater() );
      steps.add( new RestartAction() );
      steps.add( new UpdateReporter() );

      try {
        for ( final UpdateStep step : steps ) {
          final String name = stepName( step.getClass() );
          LOG.info( Main$a.u( ""), name );
          // Only StepException is caught below; any other runtime exception from a step leaves the
          // method after the finally unlocks, with no error log and no recovery.
          final boolean cont = step.execute( ctx );
          LOG.info( Main$a.u( ""), name );
          // False ends the flow without error; the completion log after the loop still runs in
          // that case.
          if ( ! cont ) {
            LOG.info( Main$a.u( ""));
            break;
          }
        }
        LOG.info( Main$a.u( ""));
      } catch ( final StepException previsible ) {
        // If the exception carries a null step, append writes the text null, so the log line ends
        // in null rather than failing.
        final UpdateStep failing = failingStep( previsible );
        LOG.error( toText( append( new StringBuilder( Main$a.u( "" ) ),
            failing ) ), previsible );
        // Recovery runs only when rollback.application was set to true; otherwise the failure is
        // just logged.
        if ( ctx.isRollbackApplication() ) {
          recover( ctx );
        }
      }
    } finally {
      this.lock.unlock();
      LOG.debug( Main$a.u( "") );
    }
  }

  /** Ejecuta los pasos de recuperación de la actualización principal. */
  private static void recover(UpdateInfo ctx) {
    // Recovery steps come from UpdateUtils.tasks for this ctx and follow the same rule, where
    // false stops the rest. A StepException raised here is not caught, so it leaves
    // updateApplication through its finally and reaches the caller.
    for ( final UpdateStep step : stepsFor( ctx ) ) {
      final String name = recoverStepName( step.getClass() );
      LOG.info( d$Main.P( ""), name );
      final boolean cont = step.execute( ctx );
      LOG.info( d$Main.P( ""), name );
      if ( ! cont ) {
        LOG.info( d$Main.P( ""));
        break;
      }
    }
    LOG.info( d$Main.P( ""));
  }

  /** Orquesta la actualización secundaria, mediante el mismo patrón. */
  public final void updateFile(UpdateInfo ctx) {
    LOG.debug( Main$a.u( "") );
    if ( ! this.lock.tryLock() ) {
      LOG.warn( Main$a.u( "" ) );
      return;
    }
    LOG.debug( Main$a.u( "") );
    final List< UpdateStep > steps = new ArrayList<>();
    steps.add( new FileLinkChecker() );
    steps.add( new es.zensavia.transport.updater.c.ChecksumUpdater() );
    steps.add( new ApplicationStopper() );
    steps.add( new es.zensavia.transport.updater.c.CopyInstaller() );
    steps.add( new FileReplacer() );
    steps.add( new RestartAction() );
    steps.add( new DownloadCleaner() );

    try {
      for ( final UpdateStep step : steps ) {
        final String name = stepNameOther( step.getClass() );
        LOG.info( Main$a.u( ""), name );
        final boolean cont = step.execute( ctx );
        LOG.info( Main$a.u( ""), name );
        if ( ! cont ) {
          LOG.info( Main$a.u( ""));
          break;
        }
      }
      LOG.info( Main$a.u( ""));
    } catch ( final StepException previsible ) {
      final UpdateStep failing = failingStepOther( previsible );
      LOG.error( toTextOther( appendOther( new StringBuilder( Main$a.u( "" ) ),
          failing ) ), previsible );
      // Recovery here depends on rollback.file, independently of the application flag.
      if ( ctx.isRollbackFile() ) {
        recoverSecondary( ctx );
      }
    } finally {
      this.lock.unlock();
      LOG.debug( Main$a.u( "") );
    }
  }

  /** Ejecuta los pasos de recuperación de la actualización secundaria. */
  private static void recoverSecondary(UpdateInfo ctx) {
    // stepsForSecondary makes the same UpdateUtils.tasks call as the application recovery, so both
    // flows recover with the list that call returns for ctx. An uncaught StepException here also
    // reaches the caller.
    for ( final UpdateStep step : stepsForSecondary( ctx ) ) {
      final String name = recoverStepNameSecondary( step.getClass() );
      LOG.info( Main$a.u( ""), name );
      final boolean cont = step.execute( ctx );
      LOG.info( Main$a.u( ""), name );
      if ( ! cont ) {
        LOG.info( Main$a.u( ""));
        break;
      }
    }
    LOG.info( Main$a.u( ""));
  }

  /**
   * Método de arranque de las llamadas dinámicas: descifra la clase, el nombre y el
   * descriptor del destino y devuelve un call site constante hacia él.
   */
  private static Object PZ(Object lookup, Object keySource, Object callType, Object encoded) {
    int attempts = 0;
    Exception lastError = null;
    // attempts is set to 2 at the start of the try, so the body runs once. Any exception is kept,
    // the loop condition then fails, and a BootstrapMethodError without a cause is thrown.
    while ( attempts == 0 ) {
      MethodHandle target;
      try {
        attempts = 2;
        int stateA = 0;
        int stateB = 0;
        int stateC = 0;
        int stateD = 0;
        int[] key = new int[4];
        int keyAttempts = 0;
        Exception keyError = null;
        char[] keyChars;
        // Acepta la clave como char[] o, si no lo es, como String
        while ( true ) {
          if ( keyAttempts != 0 ) {
            keyChars = ((String) keySource).toCharArray();
            break;
          }
          try {
            // keyAttempts is set before the cast, so after a failed cast the loop's next pass
            // takes the String path; any other type fails the whole bootstrap.
            keyAttempts = 2;
            keyChars = (char[]) keySource;
          } catch ( Exception castError ) {
            keyError = castError;
            continue;
          }
          break;
        }
        // Packs the first eight key characters two per int, with the higher index in the upper
        // half: characters 0x0001 and 0x0002 give key[0] = 0x00020001. A key shorter than eight
        // characters fails here.
        key[0] = keyChars[1] << 16 | keyChars[0];
        key[1] = keyChars[3] << 16 | keyChars[2];
        key[2] = keyChars[5] << 16 | keyChars[4];
        key[3] = keyChars[7] << 16 | keyChars[6];
        int dataAttempts = 0;
        Exception dataError = null;
        char[] data;
        while ( true ) {
          // Same char[]-then-String retry as for the key; a char[] argument is decoded in place,
          // so the caller's array is changed.
          if ( dataAttempts != 0 ) {
            data = ((String) encoded).toCharArray();
            break;
          }
          try {
            dataAttempts += 2;
            data = (char[]) encoded;
          } catch ( Exception castError ) {
            dataError = castError;
            continue;
          }
          break;
        }
        int length = data.length;
        for ( int index = 0; index < length; index++ ) {
          // At every eighth character the four state words advance through 48 mixing rounds with
          // the key. The state carries over between blocks, so each block of eight is masked with
          // new values.
          if ( index % 8 == 0 ) {
            for ( int round = 0; round <= 47; round++ ) {
              stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
              stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
              stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
              stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
            }
          }
          // Each character is XORed with the upper 16 bits of stateA or stateC, or with the low 16
          // bits of stateB or stateD; the cast to char keeps only 16 bits.
          switch ( index % 8 ) {
            case 0:
              data[index] = (char) (stateA >> 16 ^ data[index]);
              break;
            case 1:
              data[index] = (char) (stateB ^ data[index]);
              break;
            case 2:
              data[index] = (char) (stateC >> 16 ^ data[index]);
              break;
            case 3:
              data[index] = (char) (stateD ^ data[index]);
              break;
            case 4:
              data[index] = (char) (stateA >> 16 ^ data[index]);
              break;
            case 5:
              data[index] = (char) (stateB ^ data[index]);
              break;
            case 6:
              data[index] = (char) (stateC >> 16 ^ data[index]);
              break;
            case 7:
              data[index] = (char) (stateD ^ data[index]);
              break;
            default:
              break;
          }
        }
        // Decoded layout: data[1] is the owner name length n, and the name follows at index 2.
        // data[n+2] is the method name length m, with the name at n+3, and the descriptor fills
        // the rest. For n = 3, m = 2 and length 12, the name sits at 6 and 7 and the descriptor at
        // 8 to 11.
        Class owner = Class.forName( new String( data, 2, data[1] ) );
        MethodHandle found;
        switch ( data[0] ) {
          case '\u00b8':
            found = ((MethodHandles.Lookup) lookup)
                .findStatic( owner, new String( data, data[1] + 3, data[data[1] + 2] ),
                    MethodType.fromMethodDescriptorString( new String( data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3) ), UpdateRunner.class.getClassLoader() ) );
            break;
          default:
            found = ((MethodHandles.Lookup) lookup)
                .findVirtual( owner, new String( data, data[1] + 3, data[data[1] + 2] ),
                    MethodType.fromMethodDescriptorString( new String( data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3) ), UpdateRunner.class.getClassLoader() ) );
            break;
        }
        // asType adapts the handle to the call type; an impossible adaptation throws
        // WrongMethodTypeException, which ends in BootstrapMethodError.
        target = found.asType( (MethodType) callType );
      } catch ( Exception error ) {
        lastError = error;
        continue;
      }
      // A ConstantCallSite never changes its target, so the lookup done here is final for that
      // site.
      return new ConstantCallSite( target );
    }
    throw new BootstrapMethodError();
  }

  /**
   * Caches in cell 1 a handle to a static method of this class with four Object parameters and an
   * Object result, matching PZ. A failed lookup is turned into a LinkageError and cached too, so
   * every later call rethrows that same error from get.
   */
  private static MethodHandle bootstrapHandle() {
    Linked linked = Linked.cells.get( 1 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 1, MethodHandles.lookup().findStatic( UpdateRunner.class, "", bootstrapType() ), null );
      } catch ( ReflectiveOperationException error ) {
        linked = Linked.keep( 1, null, Linked.failure( error ) );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 1, null, error );
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
    return MethodType.methodType( Object.class, parameters );
  }

  /**
   * These call types are passed as arguments[2] to Linked.site, which demands that the new site's
   * target type equals them exactly.
   */
  private static MethodType stringResultType() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType( String.class, parameters );
  }

  private static MethodType stepResultType() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType( UpdateStep.class, parameters );
  }

  private static MethodType appendType() {
    Class<?>[] parameters = {Object.class, Object.class};
    return MethodType.methodType( StringBuilder.class, parameters );
  }

  private static MethodType listResultType() {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType( List.class, parameters );
  }

  /**
   * Fills cell 3 once with a bootstrapped site, caching any LinkageError instead of throwing, then
   * always returns the class's simple name directly. The cached site takes no part in the result,
   * so for InitialInstaller the result is InitialInstaller. Other throwables are rethrown
   * unchanged through pass.
   */
  private static String stepName(Object stepClass) {
    Linked linked = Linked.cells.get( 3 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 3,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 3, null, error );
      }
    }
    try {
      return ((Class<?>) stepClass).getSimpleName();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  /**
   * Same linking pattern on cell 4; the cast means only a StepException is accepted, and anything
   * else rethrows ClassCastException.
   */
  private static UpdateStep failingStep(Object failure) {
    Linked linked = Linked.cells.get( 4 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 4,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stepResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 4, null, error );
      }
    }
    try {
      return ((StepException) failure).getStep();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  /**
   * Cell 5; returns the builder's text, so toText(append(builder, step)) yields the prefix
   * followed by the step's toString().
   */
  private static String toText(Object builder) {
    Linked linked = Linked.cells.get( 5 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 5,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 5, null, error );
      }
    }
    try {
      return ((StringBuilder) builder).toString();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  /**
   * Cell 6; StringBuilder.append returns the same builder, which is what lets append and toText be
   * chained.
   */
  private static StringBuilder append(Object builder, Object value) {
    Linked linked = Linked.cells.get( 6 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 6,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 6, null, error );
      }
    }
    try {
      return ((StringBuilder) builder).append( value );
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  /**
   * Cell 8; returns the list UpdateUtils.tasks builds for the UpdateInfo, failing with
   * ClassCastException for any other context type.
   */
  private static List< UpdateStep > stepsFor(Object ctx) {
    Linked linked = Linked.cells.get( 8 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 8,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", listResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 8, null, error );
      }
    }
    try {
      return UpdateUtils.tasks( (UpdateInfo) ctx );
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  private static String recoverStepName(Object stepClass) {
    Linked linked = Linked.cells.get( 9 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 9,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 9, null, error );
      }
    }
    try {
      return ((Class<?>) stepClass).getSimpleName();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  /**
   * The file-flow helpers repeat the application ones on their own cells, 11 to 17, so linking for
   * each flow is recorded separately.
   */
  private static String stepNameOther(Object stepClass) {
    Linked linked = Linked.cells.get( 11 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 11,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 11, null, error );
      }
    }
    try {
      return ((Class<?>) stepClass).getSimpleName();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  private static UpdateStep failingStepOther(Object failure) {
    Linked linked = Linked.cells.get( 12 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 12,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stepResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 12, null, error );
      }
    }
    try {
      return ((StepException) failure).getStep();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  private static String toTextOther(Object builder) {
    Linked linked = Linked.cells.get( 13 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 13,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 13, null, error );
      }
    }
    try {
      return ((StringBuilder) builder).toString();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  private static StringBuilder appendOther(Object builder, Object value) {
    Linked linked = Linked.cells.get( 14 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 14,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 14, null, error );
      }
    }
    try {
      return ((StringBuilder) builder).append( value );
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  private static List< UpdateStep > stepsForSecondary(Object ctx) {
    Linked linked = Linked.cells.get( 16 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 16,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", listResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 16, null, error );
      }
    }
    try {
      return UpdateUtils.tasks( (UpdateInfo) ctx );
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  private static String recoverStepNameSecondary(Object stepClass) {
    Linked linked = Linked.cells.get( 17 );
    if ( linked == null ) {
      try {
        linked = Linked.keep( 17,
            Linked.site( bootstrapHandle(), MethodHandles.lookup(), "", stringResultType(),
                "" ),
            null );
      } catch ( LinkageError error ) {
        linked = Linked.keep( 17, null, error );
      }
    }
    try {
      return ((Class<?>) stepClass).getSimpleName();
    } catch ( Throwable thrown ) {
      throw Linked.pass( thrown );
    }
  }

  /** Celda que guarda, una sola vez, el resultado (o el error) de enlazar una llamada. */
  private static final class Linked
  {
    /**
     * Eighteen slots, shared by every runner and thread, indexed by the fixed cell number each
     * helper uses.
     */
    static final AtomicReferenceArray< Linked > cells = new AtomicReferenceArray<>( 18 );
    final Object value;
    final LinkageError error;

    Linked(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot. A thread that loses the race gets the winner's
     * cell back, so every caller sees one result per slot and the first write wins.
     */
    static Linked keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet( cell, null, new Linked( value, error ) );
      return cells.get( cell );
    }

    /**
     * A cached error is rethrown as the same instance on every call, so one link failure repeats
     * identically.
     */
    Object get() {
      if ( error != null ) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with the given lookup, name, type and data, and accepts only a
     * CallSite whose target type equals arguments[2]. Errors pass through as they are; any other
     * throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments( arguments );
        if ( !(made instanceof CallSite) ) {
          throw new ClassCastException();
        }
        if ( !((CallSite) made).getTarget().type().equals( arguments[2] ) ) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch ( Error error ) {
        throw error;
      } catch ( Throwable thrown ) {
        throw new BootstrapMethodError( thrown );
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup, then converts its
     * result to the class in arguments[2] through an identity handle. A result of another type
     * fails there and is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ( bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity( (Class<?>) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
      } catch ( Error error ) {
        throw error;
      } catch ( Throwable thrown ) {
        throw new BootstrapMethodError( thrown );
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned as
     * is; IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError. A NoSuchMethodException without a cause becomes a
     * NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ( thrown.getCause() instanceof LinkageError ) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
      if ( thrown instanceof IllegalAccessException ) {
        error = new IllegalAccessError( thrown.getMessage() );
      }
      if ( thrown instanceof NoSuchMethodException ) {
        error = new NoSuchMethodError( thrown.getMessage() );
      }
      if ( thrown instanceof NoSuchFieldException ) {
        error = new NoSuchFieldError( thrown.getMessage() );
      }
      error.initCause( thrown.getCause() == null ? thrown : thrown.getCause() );
      return error;
    }

    /** Relanza cualquier {@link Throwable} sin declararlo. */
    static < T extends Throwable > RuntimeException pass(Throwable thrown) throws T {
      // T is inferred as RuntimeException at each call site, so checked exceptions need no
      // declaration. The method never returns; its return type only lets callers write throw
      // pass(...).
      throw (T) thrown;
    }
  }
}
