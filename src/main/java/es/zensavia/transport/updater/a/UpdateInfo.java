/*
 * Holds one update flow's context: configuration read once from a Properties object into final
 * fields, and mutable state that steps store for later steps to read. Nothing here is synchronized
 * or validated, and setters replace values as given. Main builds a new instance for each flow, so
 * the application and file flows never share state.
 */
package es.zensavia.transport.updater.a;

import java.io.File;
import java.net.URL;
import java.util.Properties;

/**
 * Configuracion y estado de un flujo de actualizacion. La configuracion se lee del fichero de
 * propiedades; el estado lo definen los pasos y lo leen los pasos siguientes.
 */
public class UpdateInfo {

    /** Directorio de la aplicacion instalada. */
    private final File versionDir;
    /** Directorio base de la instalacion. */
    private final File baseDir;
    /** Directorio de la cache de descargas. */
    private final File cacheDir;
    /** Intentos de descarga. */
    private final int downloadTries;
    /** Espera maxima antes de descargar, en segundos. */
    private final int downloadMaxDelay;
    /** Espera tras reiniciar la aplicacion, en segundos. */
    private final int restartWait;
    /** URL del servidor de actualizaciones. */
    private final String serverUrl;
    /** URL del informe de actualizacion. */
    private final String reportUrl;
    /** Sistema operativo. */
    private final String os;
    /** Arquitectura. */
    private final String arch;
    /** La aplicacion corre como servicio. */
    private final boolean service;
    /** Las descargas vienen empaquetadas (base64 de un gzip). */
    private final boolean packed;
    /** Rollback de la actualizacion de la aplicacion. */
    private final boolean rollbackApplication;
    /** Rollback de la actualizacion de fichero. */
    private final boolean rollbackFile;
    /** El rollback vacia la cache de descargas. */
    private final boolean rollbackClearCache;

    /**
     * State fields start as null, or false for the two flags, and stay so until a step sets them;
     * a step reading one before its producer ran gets that default.
     */
    private URL packageUrl;
    private URL fileUrl;
    private File packageFile;
    private File unpackedDir;
    private File downloadedFile;
    private File backupDir;
    private File localFile;
    private String installedVersion;
    private String packageVersion;
    private String downloadedChecksum;
    private String localChecksum;
    private boolean restarted;
    private boolean changed;

    public UpdateInfo(final Properties settings) {
        // The three directories are required: a missing key makes getProperty return null, and new
        // File(null) throws NullPointerException.
        this.versionDir = new File(settings.getProperty("version.dir"));
        this.baseDir = new File(settings.getProperty("base.dir"));
        this.cacheDir = new File(settings.getProperty("cache.dir"));
        // Integer settings are trimmed then parsed, so " 3 " gives 3; a missing key throws
        // NullPointerException and a value like 3.5 throws NumberFormatException. No range is
        // checked, so zero or negative values are kept as written.
        this.downloadTries = Integer.parseInt(settings.getProperty("download.tries").trim());
        this.downloadMaxDelay = Integer.parseInt(settings.getProperty("download.maxDelay").trim());
        this.restartWait = Integer.parseInt(settings.getProperty("restart.wait").trim());
        // String settings are stored as read and are null when the key is absent; nothing checks
        // them here.
        this.serverUrl = settings.getProperty("server.url");
        this.reportUrl = settings.getProperty("report.url");
        this.os = settings.getProperty("os");
        this.arch = settings.getProperty("arch");
        // parseBoolean yields true only for the text true in any letter case. A missing key or a
        // value such as yes gives false, so every flag, rollback included, is off unless set
        // explicitly.
        this.service = Boolean.parseBoolean(settings.getProperty("service"));
        this.packed = Boolean.parseBoolean(settings.getProperty("packed"));
        this.rollbackApplication = Boolean.parseBoolean(settings.getProperty("rollback.application"));
        this.rollbackFile = Boolean.parseBoolean(settings.getProperty("rollback.file"));
        this.rollbackClearCache = Boolean.parseBoolean(settings.getProperty("rollback.clearCache"));
    }

    public final File getVersionDir() {
        return this.versionDir;
    }

    public final File getBaseDir() {
        return this.baseDir;
    }

    public final File getCacheDir() {
        return this.cacheDir;
    }

    public final int getDownloadTries() {
        return this.downloadTries;
    }

    public final int getDownloadMaxDelay() {
        return this.downloadMaxDelay;
    }

    public final int getRestartWait() {
        return this.restartWait;
    }

    public final String getServerUrl() {
        return this.serverUrl;
    }

    public final String getReportUrl() {
        return this.reportUrl;
    }

    public final String getOs() {
        return this.os;
    }

    public final String getArch() {
        return this.arch;
    }

    public final boolean isService() {
        return this.service;
    }

    public final boolean isPacked() {
        return this.packed;
    }

    public final boolean isRollbackApplication() {
        return this.rollbackApplication;
    }

    public final boolean isRollbackFile() {
        return this.rollbackFile;
    }

    public final boolean isRollbackClearCache() {
        return this.rollbackClearCache;
    }

    public final void setPackageUrl(final URL url) {
        this.packageUrl = url;
    }

    public final URL getPackageUrl() {
        return this.packageUrl;
    }

    public final void setFileUrl(final URL url) {
        this.fileUrl = url;
    }

    public final URL getFileUrl() {
        return this.fileUrl;
    }

    public final void setPackageFile(final File file) {
        this.packageFile = file;
    }

    public final File getPackageFile() {
        return this.packageFile;
    }

    public final void setUnpackedDir(final File dir) {
        this.unpackedDir = dir;
    }

    public final File getUnpackedDir() {
        return this.unpackedDir;
    }

    public final void setDownloadedFile(final File file) {
        this.downloadedFile = file;
    }

    public final File getDownloadedFile() {
        return this.downloadedFile;
    }

    public final void setBackupDir(final File dir) {
        this.backupDir = dir;
    }

    public final File getBackupDir() {
        return this.backupDir;
    }

    public final void setLocalFile(final File file) {
        this.localFile = file;
    }

    public final File getLocalFile() {
        return this.localFile;
    }

    /**
     * Versions are held as plain strings; this class never compares the installed version with the
     * package version.
     */
    public final void setInstalledVersion(final String version) {
        this.installedVersion = version;
    }

    public final String getInstalledVersion() {
        return this.installedVersion;
    }

    public final void setPackageVersion(final String version) {
        this.packageVersion = version;
    }

    public final String getPackageVersion() {
        return this.packageVersion;
    }

    /**
     * Checksums are stored as the text given; this class neither computes nor compares them.
     */
    public final void setDownloadedChecksum(final String checksum) {
        this.downloadedChecksum = checksum;
    }

    public final String getDownloadedChecksum() {
        return this.downloadedChecksum;
    }

    public final void setLocalChecksum(final String checksum) {
        this.localChecksum = checksum;
    }

    public final String getLocalChecksum() {
        return this.localChecksum;
    }

    public final void setRestarted(final boolean value) {
        this.restarted = value;
    }

    public final boolean isRestarted() {
        return this.restarted;
    }

    public final void setChanged(final boolean value) {
        this.changed = value;
    }

    public final boolean isChanged() {
        return this.changed;
    }
}
