/*
 * Walks external storage depth-first and builds one FolderDTO for each readable folder that
 * directly holds matching files, with its attachments listed newest first. loadNativeFolderList
 * sets the extension filter and the starting directory, then scanFolder recurses, skipping hidden
 * subfolders and any folder that holds a .nomedia file. A seen-set keyed by file name and
 * modification time drops files already collected. That set is never cleared, so a later call on
 * the same instance skips every file collected before.
 */
package com.velrodor.messenger.droid.util;

import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.FolderDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NativeFolderLoader {
    /**
     * Null until loadNativeFolderList creates it; scanFolder relies on it being set.
     */
    private FileTypeUtils fileTypeUtils;

    private HashSet<FileKey> seenFiles = new HashSet<>();

    public NativeFolderLoader() {
    }

    public IGenericList<FolderDTO> loadNativeFolderList(List<String> extensionList) {
        fileTypeUtils = new FileTypeUtils(extensionList);
        File externalPath = Environment.getExternalStorageDirectory();
        // On API 22 and lower the scan starts one level up when that parent is not the root. For
        // example, /storage/emulated/0 becomes /storage/emulated, while /sdcard stays unchanged
        // because its parent is /.
        if (Build.VERSION.SDK_INT <= 22) {
            File parentFile = externalPath.getParentFile();
            if (parentFile.getParent() != null) {
                externalPath = parentFile;
            }
        }

        Log.i("io", "External_parent: " + externalPath.getAbsolutePath());
        Log.i("io", "External: " + (Environment.getExternalStorageDirectory().getAbsolutePath()));

        IGenericList<FolderDTO> folders = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        scanFolder(new File(externalPath.toString()), folders);

        return folders;
    }

    private void scanFolder(File folder, IGenericList<FolderDTO> folderList) {

        if (folder == null) {
            return;
        }
        if (!folder.canRead()) {
            return;
        }
        File[] filesInsideFolder = folder.listFiles();

        // Unreadable or empty folders return before any recursion, so their subfolders are never
        // visited.
        if ((filesInsideFolder == null) || (filesInsideFolder.length == 0))
            return;

        // This check runs before the main loop, so a .nomedia file skips the folder and its whole
        // subtree.
        for (File f : filesInsideFolder) {
            if (f.getName().equals(".nomedia")) {
                //ignore the folder if contains the .nomedia file
                return;
            }
        }
        List<AttachmentDTO> attachmentList = new ArrayList<>();
        for (File file : filesInsideFolder) {
            if (file == null)
                continue;
            if (file.isFile()) {
                String attachment_path = file.getPath();
                if (FileTypeUtils.FileType.UNSUPPORTED.equals(fileTypeUtils.getFileType(attachment_path))) {
                    //skip files of unsupported type
                    continue;
                }
                if (!file.canRead()) {
                    continue;
                }
                //skip files already seen with the same name and modification time
                FileKey fileKey = new FileKey();
                fileKey.name = file.getName();
                fileKey.lastModified = file.lastModified();

                if (seenFiles.contains(fileKey)) {
                    continue;
                }

                AttachmentDTO dto = toAttachmentDTO(file, attachment_path);
                // A zero-byte file or one with an empty extension is dropped, yet it is still
                // recorded as seen below.
                if (dto.mime_type != null && dto.mime_type.length() > 0 && dto.attachment_size > 0)
                    attachmentList.add(dto);

                //remember this file as seen
                seenFiles.add(fileKey);
            } else if ((file.isDirectory()) && (!file.getName().startsWith("."))) {
                // Recursion happens inside the loop, while the parent's FolderDTO is added only
                // after it, so child folders appear in the list before their parents.
                scanFolder(file, folderList);
            }
        }

        if (attachmentList.size() > 0) {
            //sort by modification time, newest first
            Collections.sort(attachmentList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    AttachmentDTO dto1 = (AttachmentDTO) o1;
                    AttachmentDTO dto2 = (AttachmentDTO) o2;
                    if (dto1.effective_from_time > dto2.effective_from_time) {
                        return -1;
                    }
                    if (dto1.effective_from_time < dto2.effective_from_time) {
                        return 1;
                    }
                    return 0;
                }
            });
            IGenericList<AttachmentDTO> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            for (AttachmentDTO dto : attachmentList) {
                list.add(dto);
            }

            FolderDTO fDTO = new FolderDTO();
            fDTO.name = folder.getName();
            fDTO.path = folder.getAbsolutePath();
            fDTO.attachmentList = list;
            folderList.add(fDTO);
        }
    }


    private static final class FileTypeUtils {

        private List<String> extensions;

        public FileTypeUtils(List<String> extensions) {
            this.extensions = extensions;
        }

        public enum FileType {
            IMAGE,
            UNSUPPORTED
        }

        public final FileType getFileType(String filePath) {

            // The extension keeps its dot and is taken from the full path. "/a/b.JPG" yields
            // ".jpg", so list entries must be lowercase with a leading dot, and "/dir.v2/file"
            // yields ".v2/file", which matches nothing.
            int extensionIndex = filePath.lastIndexOf(".");
            if (extensionIndex == -1) {
                return FileType.UNSUPPORTED;
            }
            String extension = filePath.substring(extensionIndex);
            if (extensions == null || !extensions.contains(extension.toLowerCase(Locale.getDefault()))) {
                return FileType.UNSUPPORTED;
            }
            return FileType.IMAGE;
        }
    }

    /**
     * Value equality on name and modification time lets the HashSet match a freshly built key
     * against earlier ones.
     */
    static private final class FileKey {
        public String name;
        public long lastModified;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            // Folds the 64-bit timestamp into an int by XORing its high and low halves.
            return prime * result + (int) (lastModified ^ (lastModified >>> 32));
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FileKey other = (FileKey) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return lastModified == other.lastModified;
        }
    }

    @NonNull
    public static AttachmentDTO toAttachmentDTO(File file, String attachment_path) {
        AttachmentDTO dto = new AttachmentDTO();
        dto.attachment_path = attachment_path;
        dto.attachment_name = file.getName();
        dto.attachment_uuid = UUID.randomUUID().toString();

        dto.attachment_size = file.length();
        dto.mime_type = attachment_path.substring(attachment_path.lastIndexOf(".") + 1, attachment_path.length());
        dto.effective_from_time = file.lastModified();
        return dto;
    }
}
