/*
 * Stores each user's examinations as folders under a DEYE directory on external storage. Each exam
 * folder holds numbered photos or a single video.mp4, plus optional "tags" and "note" text files.
 * Every path goes through composeExamName, so the static methods differ only in which file they
 * read or write inside that folder. Whether an exam is a photo series or a video is not stored
 * anywhere; isMultishot infers it from whether video.mp4 is present. Image bytes are written off
 * the calling thread by SaveImageTask, so the file may not exist yet when saveFile returns.
 */
package com.britelin.deye.control;

import android.os.AsyncTask;
import android.os.Environment;

import com.britelin.deye.model.Examination;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileManager {
    private static final String tagsName = "tags";
    private static final String noteName = "note";
    private static final String videoName = "video.mp4";
    private static final String photoExtension = ".jpg";

    /**
     * The root is resolved once, when the class is loaded.
     */
    private static final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DEYE");
    /**
     * Exam folders begin with a 14-character timestamp in this pattern, and fixOldExams relies on
     * that prefix to recognise them.
     */
    private static final String datePattern = "yyyyMMddHHmmss";

    public static ArrayList<String> getExams(String user) {
        ArrayList<String> mRet = new ArrayList<>();
        // listFiles returns null when the user folder does not exist or cannot be listed; that
        // case yields an empty list instead of an error.
        File[] names = new File(dir, user).listFiles();

        if (names != null)
        for (File f : names)
            mRet.add(f.getName());

        return mRet;
    }

    public static File newExam(String user, String examName)  {
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);

        String date = sdf.format(new Date());
        // The folder name is the timestamp, then "_", then the exam name.
        String folderName = date + "_" + examName;

        File directory = new File(composeExamName(user, folderName));

        // mkdirs also returns false when the directory already exists, so a second call with the
        // same name within the same second gets null.
        return directory.mkdirs() ? directory : null;
    }

    /**
     * creates a new video file, discriminated by the username;
     * the file is named video.mp4 inside the exam folder
     *
     * @param examName: current exam (with timestamp)
     * @return file path of the video
     */
    public static String newVideoFile(String user, String examName) {
        File tmpDir = new File(composeExamName(user, examName));
        File videoFile = new File(tmpDir.getAbsolutePath(), videoName);

        try {
            // When the folder already exists, mkdirs is false and && skips createNewFile. Either
            // way, the same absolute path is returned below.
            if (tmpDir.mkdirs() && videoFile.createNewFile())
                return videoFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return videoFile.getAbsolutePath();
    }

    public static boolean deleteExam(String user, String examName) {
        File folder = new File(composeExamName(user, examName));

        if (folder.exists()) {
            // Only direct children are deleted, and folder.delete succeeds only on an empty
            // folder, so a nested subfolder makes the result false.
            File[] photos = folder.listFiles();

            for (File f : photos)
                f.delete();

            return folder.delete();
        }

        return false;
    }

    public static ArrayList<String> getTags(String user, String examName) {
        File file = new File(composeExamName(user, examName) + File.separator + tagsName);
        ArrayList<String> ret = new ArrayList<>();

        if (file.exists()) {
            String line;

            try {
                InputStream inputStream = new FileInputStream(file);

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                // Each line becomes one tag. readLine drops the "\n" that setTags appends, so tags
                // without line breaks read back exactly as written.
                do {
                    line = bufferedReader.readLine();

                    if (line != null)
                        ret.add(line);
                } while (line != null);
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static void setTags(String user, String examName, ArrayList<String> tags) {
        File file = new File(composeExamName(user, examName) + File.separator + tagsName);

        try {
            if (file.exists())
                file.delete();

            try (Writer output = new FileWriter(file)) {
                for (String tag : tags) {
                    // One tag per line, which is the format getTags splits on.
                    output.write(tag + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getNote(String user, String examName) {
        File file = new File(composeExamName(user, examName) + File.separator + noteName);
        String ret = "";

        if (file.exists()) {
            String line;

            try {
                InputStream inputStream = new FileInputStream(file);

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                do {
                    line = bufferedReader.readLine();

                    // Every line gets "\n" appended, so a note saved without a trailing newline
                    // reads back with one. A missing file gives "".
                    if (line != null)
                        ret += line + "\n";
                } while (line != null);
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static void setNote(String user, String examName, String note) {
        File file = new File(composeExamName(user, examName) + File.separator + noteName);

        try {
            if (file.exists())
                file.delete();

            try (Writer output = new FileWriter(file)) {
                output.write(note);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String composeExamName(String user, String examName) {
        // Gives root/user/exam, e.g. user "u" and exam "x" give root/u/x.
        return dir.getAbsolutePath() + File.separator + user + File.separator + examName;
    }

    public static void saveFile(Examination exam, String user, byte[] data, int progress) {
        // progress -1 selects the video name. Any other value becomes a zero-padded photo name,
        // e.g. 3 gives "03.jpg" and 12 gives "12.jpg".
        String fileName = progress == -1 ? videoName : String.format("%02d", progress) + photoExtension;

        new SaveImageTask(fileName, exam, user).execute(data);
    }

    public static void saveTempFile(String user, byte[] data) {
        // A null exam sends the bytes to the user's "temp" folder, the same file getTempImage
        // points to, and skips EXIF tagging.
        new SaveImageTask("temp" + photoExtension, null, user).execute(data);
    }

    public static String getTempImage(String user) {
        return composeExamName(user, "temp" + File.separator + "temp" + photoExtension);
    }

    public static boolean isMultishot(String user, String examName) {
        File file = new File(composeExamName(user, examName), videoName);
        // True whenever video.mp4 is absent, including when the exam folder itself does not exist.
        return !file.exists();
    }

    public static File getFile(String user, String examName) {
        // A video exam yields its video file and a photo exam yields its folder; ShareController
        // accepts either.
        return !isMultishot(user, examName) ?
                new File(composeExamName(user, examName), videoName) :
                new File(composeExamName(user, examName));
    }

    public static ArrayList<String> getExamFiles(String user, String examName) {
        ArrayList<String> ret = new ArrayList<>();

        if (!isMultishot(user, examName))
            ret.add(new File(composeExamName(user, examName), videoName).getAbsolutePath());
        else {
            File folder = new File(composeExamName(user, examName));
            File[] files = folder.listFiles();

            // The tags and note files are left out, so only media paths remain, in whatever order
            // listFiles returns them.
            for (File file : files)
                if (!file.getName().equalsIgnoreCase(tagsName) && !file.getName().equalsIgnoreCase(noteName))
                    ret.add(file.getAbsolutePath());
        }

        return ret;
    }

    public static void fixOldExams(String username) {
        // Exams (and files) get moved from the DEYE root into DEYE/$username
        ArrayList<String> examsToMove = new ArrayList<>();

        // First of all, scan DEYE root instead of username root.
        for (String name : getExams(""))
            // If there's at least the full length of the date pattern (yyyyMMddHHmmss)
            // and it represents a date, the folder is an exam.
            if (name != null && name.length() > datePattern.length() + 1 &&
                    !name.contains("@")) {

                // Folder represent a deyefile
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                try {
                    // Only the first 14 characters are parsed; the result is discarded and only
                    // the absence of a ParseException counts.
                    sdf.parse(name.substring(0, datePattern.length()));
                    examsToMove.add(name);
                } catch (ParseException e) {}
            }

        for (String name : examsToMove) {
            File data = new File(dir.getAbsolutePath() + File.separator + name);
            File parent = new File(dir.getAbsolutePath() + File.separator + username);

            if (!parent.exists())
                parent.mkdirs();

            // The folder lands at root/username/name, the layout composeExamName expects.
            data.renameTo(new File(dir.getAbsolutePath() + File.separator + username + File.separator + name));
        }

        // Move video files
        File oldVideoDir = new File(dir.getAbsolutePath() + File.separator + "video");
        if (oldVideoDir.exists()) {
            for (File oldVideo : oldVideoDir.listFiles()) {
                // An old video "name.mp4" gets a new folder root/username/name/ and is renamed to
                // video.mp4 inside it, so isMultishot then reports a video exam.
                String newExamFolder = dir.getAbsolutePath() + File.separator + username + File.separator + oldVideo.getName().replace(".mp4", "") + File.separator;
                new File(newExamFolder).mkdirs();

                newExamFolder = newExamFolder + videoName;
                oldVideo.renameTo(new File(newExamFolder));
            }
        }
    }

    /**
     * Writes one byte array to a file in the exam's folder on a background thread, creating the
     * folder first if needed.
     */
    private static class SaveImageTask extends AsyncTask<byte[], Void, Void> {
        private String fileName;
        private Examination exam;
        private String user;

        public SaveImageTask(String fileName, Examination exam, String user) {
            super();

            this.fileName = fileName;
            this.exam = exam;
            this.user = user;
        }

        @Override
        protected Void doInBackground(byte[]... data) {
            try {
                File folder = new File(composeExamName(user, exam != null ? exam.examName : "temp"));

                if (!folder.exists())
                    folder.mkdirs();

                File file = new File(folder, fileName);
                try (FileOutputStream outStream = new FileOutputStream(file)) {
                    // Only the first array passed to execute is written.
                    outStream.write(data[0]);
                    outStream.flush();
                }

                // EXIF data is added only after the stream is closed, and only for a real exam.
                if (exam != null)
                    exam.addExifToPhoto(file);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
