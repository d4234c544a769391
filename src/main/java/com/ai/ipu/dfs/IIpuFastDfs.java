package com.ai.ipu.dfs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;

/**
 * fastdfs服务上传下载操作的接口类
 */
public interface IIpuFastDfs {

    /**
     * 获取现有在线的所有组信息
     *
     * @param groupFields 待获取的组可选字段列表:groupName/totalMB/freeMB/trunkFreeMB/storageCount/activeCount/currentWriteServer/storePathCount/subdirCountPerPath/currentTrunkFileId
     * @return List<Map < String, Object>> 所有组的信息，设置信息格式为[{字段名字:字段值,...}，...]
     * @throws Exception 异常错误
     */
    List<Map<String, Object>> takeGroupStats(List<String> groupFields) throws Exception;

    /**
     * 获取现有在线的所有组信息
     *
     * @return List<Map < String, Object>> 所有组的信息，设置信息格式为[{字段名字:字段值,...}，...]
     * @throws Exception 异常错误
     */
    default List<Map<String, Object>> takeGroups() throws Exception {
        List<String> groupFields = new ArrayList<>();
        // Requests every field listed for takeGroupStats.
        groupFields.add("groupName");
        groupFields.add("totalMB");
        groupFields.add("freeMB");
        groupFields.add("trunkFreeMB");
        groupFields.add("storageCount");
        groupFields.add("activeCount");
        groupFields.add("currentWriteServer");
        groupFields.add("storePathCount");
        groupFields.add("subdirCountPerPath");
        groupFields.add("currentTrunkFileId");
        return takeGroupStats(groupFields);
    }

    /**
     * 获取现有在线的所有组名字
     *
     * @return List<String> 所有组的名字，设置信息格式为[组名字1,组名字2,...]
     * @throws Exception 异常错误
     */
    default List<String> takeGroupNames() throws Exception {
        List<Map<String, Object>> groups = takeGroups();
        List<String> groupNames = new ArrayList<>();
        // A group without a "groupName" entry contributes null to the list. A non-String value
        // fails the cast.
        groups.forEach(group -> groupNames.add((String) group.get("groupName")));
        return groupNames;
    }

    /**
     * 获取组有关联的存储服务器信息
     *
     * @return List<Map < String, Object>> 所有组的信息，设置信息格式为[{字段名字:字段值,...}，...]
     * @throws Exception 异常错误
     */
    List<Map<String, Object>> takeStorageServers() throws Exception;

    /**
     * 文件上传的方法
     *
     * @param fileBuff   待上传的byte类型的文件内容
     * @param fileExtName  待上传的byte类型的文件扩展名
     * @param metaList   待上传的文件元数据，可为空
     * @return Map<String, String> 文件主要信息，返回的属性中包含"group":fastdfs的组名,"remoteFileName":上传返回的唯一文件名,"fastDfsMd5":fastdfs该文件返回的md5码
     * @throws Exception 上传的过程中遇到的异常错误
     */
    Map<String, String> uploadFile(byte[] fileBuff, String fileExtName, NameValuePair[] metaList) throws Exception;

    /**
     * 文件上传的方法
     *
     * @param localFilename   待上传的文件
     * @param metaList   待上传的文件元数据，可为空
     * @return Map<String, String> 文件主要信息，返回的属性中包含"group":fastdfs的组名,"remoteFileName":上传返回的唯一文件名,"fastDfsMd5":fastdfs该文件返回的md5码
     * @throws Exception 上传的过程中遇到的异常错误
     */
    Map<String, String> uploadFile(String localFilename, NameValuePair[] metaList) throws Exception;

    /**
     * 文件上传的方法
     *
     * @param fileBuff   待上传的byte类型的文件内容
     * @param fileExtName  待上传的byte类型的文件扩展名
     * @return Map<String, String> 文件主要信息，返回的属性中包含"group":fastdfs的组名,"remoteFileName":上传返回的唯一文件名,"fastDfsMd5":fastdfs该文件返回的md5码
     * @throws Exception 上传的过程中遇到的异常错误
     */
    default Map<String, String> uploadFile(byte[] fileBuff, String fileExtName) throws Exception {
        // Passes an empty array rather than null as "no metadata".
        return uploadFile(fileBuff, fileExtName, new NameValuePair[0]);
    }

    /**
     * 文件上传的方法
     *
     * @param localFilename   待上传的文件
     * @return Map<String, String> 文件主要信息，返回的属性中包含"group":fastdfs的组名,"remoteFileName":上传返回的唯一文件名,"fastDfsMd5":fastdfs该文件返回的md5码
     * @throws Exception 上传的过程中遇到的异常错误
     */
    default Map<String, String> uploadFile(String localFilename) throws Exception {
        // Passes an empty array rather than null as "no metadata".
        return uploadFile(localFilename, new NameValuePair[0]);
    }

    /**
     * 文件删除的方法
     *
     * @param groupName   fastdfs的组名
     * @param remoteFilename 待删除的远程文件名
     * @throws Exception 删除的过程中遇到的异常错误
     */
    void deleteFile(String groupName, String remoteFilename) throws Exception;

    /**
     * 获取文件的访问url的方法
     *
     * @param groupName   fastdfs的组名
     * @param remoteFilename 远程文件名
     * @return String 远程文件访问的url
     * @throws Exception 获取url的过程中遇到的异常错误
     */
    String getDownloadUrl(String groupName, String remoteFilename) throws Exception;

    /**
     * 文件下载的方法
     *
     * @param groupName   fastdfs的组名
     * @param remoteFilename 远程文件名
     * @return byte[] 下载获取的byte类型的文件信息数组
     * @throws Exception 下载的过程中遇到的异常错误
     */
    byte[] downloadFile(String groupName, String remoteFilename) throws Exception;

    /**
     * 文件下载的方法
     *
     * @param groupName   fastdfs的组名
     * @param remoteFilename 远程文件名
     * @param localFilename  待下载的本地文件名
     * @throws Exception 下载的过程中遇到的异常错误
     */
    void downloadFileByName(String groupName, String remoteFilename, String localFilename) throws Exception;

    /**
     * 获取远程文件信息的方法
     *
     * @param groupName   fastdfs的组名
     * @param remoteFilename 远程文件名
     * @return FileInfo 从fastdfs获取的远程文件的FileInfo信息
     * @throws Exception 获取远程文件信息过程中遇到的异常错误
     */
    FileInfo getFileInfo(String groupName, String remoteFilename) throws Exception;

    /**
     * 判断远程文件是否存在
     *
     * @param groupName   fastdfs的组名
     * @param remoteFilename 远程文件名
     * @return boolean 返回true表示有该文件,false表示没有该文件
     * @throws Exception 判断远程文件的过程中遇到的异常错误
     */
    default boolean isExist(String groupName, String remoteFilename) throws Exception {
        // Any exception, including connection or configuration errors, is read as "does not
        // exist". Only a non-null FileInfo counts as present.
        FileInfo fileInfo = null;
        try {
            fileInfo = getFileInfo(groupName, remoteFilename);
        } catch (Exception e) {
        }
        return fileInfo != null;
    }

    /**
     * 销毁变量的方法，包括fastdfs的连接会话
     */
    default void close() {
        // Releases only the current thread's storage client.
        FastDfsFactory.close();
    }
}
