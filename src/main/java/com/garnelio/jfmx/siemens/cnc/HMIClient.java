/*
 * Extends the variable client with file-system operations on the control. These list folders,
 * create, copy, move and remove files and folders, test whether a path exists, select a path with
 * a mask and read node attributes. Operations return an SlCapError as their status, or an
 * SlCapGenericResult that carries the value.
 */
package com.garnelio.jfmx.siemens.cnc;

import com.garnelio.jfmx.siemens.cnc.sl.NodeInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapError;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapGenericResult;

import java.io.IOException;

public interface HMIClient extends CapClient {
    public SlCapGenericResult<NodeInfo[]> listFolder(String path)throws IOException;
    public SlCapError createFile(String name)throws IOException;
    public SlCapError createFile(String name,boolean overwrite)throws IOException;
    public SlCapError createFolder(String name)throws IOException;
    public SlCapError createFolder(String name,boolean overwrite)throws IOException;
    public SlCapError copyFile(String source,String target)throws IOException;
    public SlCapError copyFile(String source,String target,boolean overwrite)throws IOException;
    public SlCapError moveFile(String source,String target)throws IOException;
    public SlCapError moveFile(String source,String target,boolean overwrite)throws IOException;
    public SlCapError remove(String path)throws IOException;
    
    public SlCapGenericResult<Boolean> exist(String path)throws IOException;
    public SlCapError select(String path,int mask)throws IOException;
    public SlCapGenericResult<NodeInfo> getAttributes(String path)throws IOException;
}
