/*
 * Walks a list of file info entries supplied after construction and fills one JLAN FileInfo per
 * nextFileInfo call. The constructor decides from the last part of the search path whether this is
 * a single file search, which yields only the first entry, or a wildcard search that filters
 * entries by name and directory attribute. initSearch must supply the list before any entry can be
 * read. index tracks the next entry and doubles as the resume id.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.util.CollectionUtil;
import com.drabedor.server.filesys.FileAttribute;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileName;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.util.WildCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class PririTiaSearchContext extends SearchContext {
    private List fileInfoList;
    /**
     * Position of the next entry to examine; getResumeId also returns it.
     */
    private int index = 0;
    private final int fileAttributes;
    private boolean singleFileSearch = false;
    private WildCard wildCard;
    private final String absolutePath;

    public PririTiaSearchContext(final String searchPath, final int attributes) {
        super();

        this.fileInfoList = null;
        this.wildCard = null;
        this.fileAttributes = attributes;
        this.absolutePath = searchPath;
        initSingleFileSearch();
    }

    public int getResumeId() {
        return index;
    }

    public boolean hasMoreFiles() {
        // After the single entry has been handed out there is nothing more, whatever the list
        // size.
        if (singleFileSearch && index > 0) return false;
        // A null list means initSearch has not run yet, so more files are still reported.
        return fileInfoList == null || (index < fileInfoList.size() );
    }

    public void initSearch(final List pririTiaFileInfoList) throws FileNotFoundException {
        // A null list is reported as the search path not being found, while an empty list is
        // accepted.
        if (pririTiaFileInfoList == null) throw new FileNotFoundException(absolutePath);

        index = 0;
        fileInfoList = pririTiaFileInfoList;
    }

    /**
     * Splits the search path and uses its last part as search string. A search string with wildcards
     * becomes a pattern search, otherwise the search is a single file search.
     */
    private void initSingleFileSearch() {
        // With no path, singleFileSearch stays false and no wildcard is built.
        if (absolutePath == null) return;

        final String[] pathStr = FileName.splitPath(absolutePath, FileName.DOS_SEPERATOR);

        setSearchString(pathStr[1]);
        // For example, a last part of "*.txt" gives a pattern search, while "report.txt" gives a
        // single file search.
        if (pathStr[1] != null && WildCard.containsWildcards(pathStr[1])) {
            singleFileSearch = false;
            this.wildCard = new WildCard(pathStr[1], false);
        } else {
            singleFileSearch = true;
        }
    }


    boolean isSingleFileSearch() {
        return singleFileSearch;
    }

    /**
     * Dispatcher method called by JLAN
     */
    public boolean nextFileInfo( final FileInfo jlanFileInfo ) {
        // Covers both a list not yet set by initSearch and an empty one.
        if (CollectionUtil.isEmpty(fileInfoList)) return false;

        // A single file search returns only the first entry.
        if (singleFileSearch && index == 0) {
            // Advancing first marks the single entry as returned, so hasMoreFiles turns false; the
            // entry is used without checking its name against the search string.
            index++;
            final PririTiaFileInfo pririTiaFileInfo = (PririTiaFileInfo)fileInfoList.get(0);
            return setInfo(jlanFileInfo, pririTiaFileInfo);
        }
        // Every examined entry advances index, matched or not, so the next call resumes after the
        // last returned entry.
        while (index < fileInfoList.size()) {
            final PririTiaFileInfo pririTiaFileInfo = (PririTiaFileInfo)fileInfoList.get(index++);

            if (matchPattern(pririTiaFileInfo)) {
                return setInfo(jlanFileInfo, pririTiaFileInfo);
            }
        }
        return false;
    }

    private boolean matchPattern(final PririTiaFileInfo fileInfo) {
        if (!wildCard.matchesPattern(fileInfo.getFileName())) return false;
        if (!fileInfo.isDirectory()) return true;
        // Matching non-directories are always accepted; matching directories only when the
        // requested attributes include Directory.
        return FileAttribute.hasAttribute(fileAttributes, FileAttribute.Directory);
    }

    private boolean setInfo(final FileInfo jlanFileInfo, final PririTiaFileInfo pririTiaFileInfo) {
        // Passes the whole search path, not a path built from the entry.
        return JLanAdapterUtil.fillJlanFileInfo(jlanFileInfo, pririTiaFileInfo, absolutePath);
    }

    /**
     * Does nothing
     */
    public String nextFileName() {
        return null;
    }

    public boolean restartAt(final int resumeId) {
        // A resumeId equal to the list size is rejected too, since there is no entry there.
        if (fileInfoList == null || resumeId >= fileInfoList.size()) return false;

        this.index = resumeId;
        return true;
    }

    public boolean restartAt(final FileInfo info) {
        if (CollectionUtil.isEmpty(fileInfoList)) return false;

        int pos = index;
        // Scans backward from the entry before index; on a name match, index points at that entry,
        // making it the next one examined.
        while (--pos >= 0) {
            final PririTiaFileInfo fileInfo = (PririTiaFileInfo)fileInfoList.get(pos);
            if (fileInfo.getFileName().equals(info.getFileName())) {
                index = pos;
                return true;
            }
        }
        return false;
    }
}
