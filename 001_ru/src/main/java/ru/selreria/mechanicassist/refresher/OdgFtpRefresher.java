/*
 * Mirrors a remote SFTP directory tree into a local directory, reporting progress and results
 * through a callback object supplied by the caller. obtainFromFTP opens a password-authenticated
 * JSch session and an sftp channel. It finds the remote directory's entry in its parent's listing
 * and hands that entry to checkDir. checkDir walks subdirectories depth-first, creating local
 * folders and downloading each file whose name passes isPlainFileName. Both methods use the
 * callback stored in a field, so obtainFromFTP must set it before checkDir runs. The inProgress
 * flag makes a call that starts while a download runs print a message and return. isValidJSON is a
 * separate helper that runs a string through a Jackson parser.
 */
package ru.selreria.mechanicassist.refresher;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class OdgFtpRefresher {

    /**
     * The Constant TAG.
     */
    public static final String TAG = "REFRESHER";

    /**
     * The password.
     */
    private String password;

    /**
     * The url.
     */
    private final String url;

    /**
     * The port.
     */
    private final int port;

    /**
     * The username.
     */
    private final String username;

    /**
     * The file worker root dir.
     */
    private final String fileWorkerRootDir;

    /**
     * The remote dir.
     */
    private final String remoteDir;

    /**
     * The local dir.
     */
    private final String localDir;

    /**
     * The in progress.
     */
    private boolean inProgress = false;

    /**
     * Set by each obtainFromFTP call and read by checkDir for progress text and cancellation
     * checks.
     */
    private FtpDataReceiverTaskInterface ftpDataReceiver;

    /**
     * Instantiates a new odg ftp refresher.
     *
     * @param url         the url
     * @param port        the port
     * @param username    the username
     * @param password    the password
     * @param fileWorkerRootDir the file worker root dir
     * @param remoteDir   the remote dir
     * @param localDir    the local dir
     */
    public OdgFtpRefresher(String url, int port, String username, String password, String fileWorkerRootDir, String remoteDir, String localDir) {
        this.url = url;
        this.port = port;
        this.username = username;
        this.password = password;
        this.remoteDir = remoteDir;
        this.localDir = localDir;
        this.fileWorkerRootDir = fileWorkerRootDir;

        // Keeps the field non-null, so setPassword is always given a string.
        if (password == null) {
            this.password = "";
        }
    }

    /**
     * Obtain from ftp.
     */
    public void obtainFromFTP(FtpDataReceiverTaskInterface ftpDataReceiver) {
        // The callback is replaced even when this call is then turned away as already running, so
        // a download in flight reports to the newest caller from here on.
        this.ftpDataReceiver = ftpDataReceiver;
        // Stops overlapping downloads; the finally block below resets the flag on every exit from
        // the try.
        if (!inProgress) {
            inProgress = true;
        } else {
            System.out.println("Already in progress");
            return;
        }

        Session session = null;
        Channel channel = null;
        try {
            JSch ssh = new JSch();
            session = ssh.getSession(username, url, port);

            java.util.Properties config = new java.util.Properties();
            // Accepts the server's host key without comparing it to a known-hosts list.
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setPassword(password);

            session.connect();


            channel = session.openChannel("sftp");
            channel.connect();


            ChannelSftp sftp = (ChannelSftp) channel;

            ChannelSftp.LsEntry rootFile = null;

            // Entering remoteDir and then going up one level leaves the parent as the working
            // directory, so the listing below contains remoteDir's own entry.
            sftp.cd(remoteDir);
            String[] split = remoteDir.split("/");
            sftp.cd("../");

            {
                //list files.
                Vector<ChannelSftp.LsEntry> ftpFiles = sftp.ls("./");
                // The last path segment is the entry to find; e.g. "data/base" or "data/base/"
                // both give "base", since split drops trailing empty strings.
                String filename = split[split.length - 1];
                for (ChannelSftp.LsEntry ftpFile: ftpFiles) {
                    if (ftpFile.getFilename().equals(filename)) {
                        rootFile = ftpFile;
                        break;
                    }
                }

                System.out.println(rootFile);
                // At level 0, checkDir writes into localDir itself and only prints this rootDir
                // argument. fileCount sums the downloads at all levels, or is -1 when the entry is
                // not a directory.
                int fileCount = checkDir(sftp, rootFile, rootFile.getFilename() + this.localDir + "/", 0);
                ftpDataReceiver.showToastIfExists("Device has been updated. Number of files: " + fileCount);
            }
        } catch (JSchException e1) {
            // Connection and login failures here, and SFTP command failures below, are both shown
            // to the user with the same message prefix.
            ftpDataReceiver.showToastIfExists("Unable to login to ftp " + e1.getMessage());
            e1.printStackTrace();
        } catch (SftpException e) {
            ftpDataReceiver.showToastIfExists("Unable to login to ftp " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The channel is closed before the session it was opened on; either is still null if
            // the code failed before creating it.
            if (channel != null) {
                channel.disconnect();
            }

            if (session != null) {
                session.disconnect();
            }
            // Runs for failures as well, so the next call can start.
            inProgress = false;
        }

    }

    /**
     * Check dir.
     *
     * @param ftp     the ftp
     * @param dirFile the dir file
     * @param rootDir the root dir
     * @param level   the nesting level
     * @return the number of downloaded files, or -1 if dirFile is not a directory
     */
    private int checkDir(ChannelSftp ftp, ChannelSftp.LsEntry dirFile, String rootDir, int level) {


        // Files downloaded in this directory and all nested ones; an IOException or SftpException
        // ends this directory's walk and returns the count reached so far.
        int files = 0;

        try {
            System.out.println("Current ftp directory is " + rootDir);
            System.out.println("Trying to change it to " + rootDir + "/" + dirFile.getFilename());

            // Recursive calls only pass directory entries, so a -1 return reaches only the
            // top-level caller.
            if (dirFile.getAttrs().isDir()) {
                // A relative cd: the working directory must be this entry's parent, which every
                // call restores with its closing cd ../.
                ftp.cd(dirFile.getFilename());


                ftpDataReceiver.updateView("Получение списка файлов");
                Vector<ChannelSftp.LsEntry> ftpFiles = ftp.ls("./");
                // Counts every listed entry, including . and .. and subdirectories, so the
                // percentage below can finish under 100; e.g. 10 entries with 4 non-files top out
                // at 60%.
                int totalNumber = ftpFiles.size();
                // Level 0 downloads straight into localDir; deeper levels nest under the parent's
                // local path, e.g. localDir "base" with subfolder "a" at level 1 gives "base/a".
                String currentDir = this.localDir;
                if (level > 0) {
                    currentDir = rootDir + "/" + dirFile.getFilename();
                }


                int current = 0;
                int lastProgress = -1;

                // localDir itself is not created, so level-0 downloads need it to exist already.
                if (level != 0) {
                    createDirIfNot(currentDir);
                }

                if (ftpFiles != null && ftpFiles.size() > 0) {
                    for (ChannelSftp.LsEntry file: ftpFiles) {
                        // Checked before each entry; breaking still runs the cd ../ below, and
                        // each outer level stops at its own next check.
                        if (ftpDataReceiver.cancelled()) {
                            break;
                        }

                        // Ensures each kept name is a single path component, both in the local
                        // path and in the remote cd and get.
                        if (!isPlainFileName(file.getFilename())) {
                            continue;
                        }

                        if (file.getAttrs().isDir()) {
                            if (!file.getFilename().equals(".") && !file.getFilename().equals("..")) {

                                // The child moves into the subdirectory and back out, so the
                                // working directory is this one again when it returns.
                                files += checkDir(ftp, file, currentDir, level + 1);

                            }

                            continue;
                        }

                        current++;

                        // totalNumber is positive inside this branch; e.g. current 3 of
                        // totalNumber 8 gives 300 / 8 = 37.
                        int progress = current * 100 / totalNumber;

                        // Sends one message per change of the integer percentage rather than one
                        // per file.
                        if (lastProgress != progress) {
                            lastProgress = progress;

                            ftpDataReceiver.updateView("База обновлена на " + lastProgress + "%");
                        }

                        OutputStream output = null;
                        String path = currentDir + "/" + file.getFilename();
                        File existsFile = new File(path);

                        try {
                            // Opening an existing local file truncates it, so the download
                            // replaces it.
                            output = new FileOutputStream(path);
                            // Reads from the remote working directory, which is this directory
                            // after the cd above; files grows only after get returns.
                            ftp.get(file.getFilename(), output);
                            files++;

                        } finally {
                            // Closes the stream even when get throws; the exception then reaches
                            // the outer catch and ends this directory's walk.
                            if (output != null) {
                                output.close();
                            }
                        }
                    }

                }
                // Returning to the parent keeps the caller's relative cd for its next subdirectory
                // working.
                ftp.cd("../");

            } else {
                return -1;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SftpException e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Returns the file's text, or an empty string when opening or reading fails.
     */
    private String readToString(File existsFile) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(existsFile);
            String ret = convertStreamToString(fin);
            //Make sure you close all streams.
            return ret;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally
        {
            try {
                if(fin!=null)
                    fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    private String convertStreamToString(FileInputStream fin) throws IOException {
        // Uses the platform default charset and ends every line, the last one included, with \n,
        // because readLine strips the original line terminators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }


    /**
     * True only for a non-null, non-empty name other than . or .. that has no slash, backslash or
     * NUL character.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private void createDirIfNot(String dir) {
        // Creates each missing prefix of the path in turn; e.g. "base/a/b" checks "base/",
        // "base/a/" and "base/a/b/". An absolute path starts with an empty segment, so its first
        // prefix is "/".
        String[] dirs = dir.split("/");
        StringBuilder builder = new StringBuilder();
        for (String cDir: dirs) {
            builder.append(cDir+"/");
            File dirFile = new File(builder.toString());
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
        }
    }

    /**
     * Reads every token to the end of the input; any parse or I/O error gives false, and reaching
     * the end gives true.
     */
    public boolean isValidJSON(final String json) {
        boolean valid = false;
        try {
            final JsonParser parser = new ObjectMapper().getJsonFactory().createJsonParser(json);
            while (parser.nextToken() != null) {
            }
            valid = true;
        } catch (JsonParseException jpe) {
            jpe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return valid;
    }

}
