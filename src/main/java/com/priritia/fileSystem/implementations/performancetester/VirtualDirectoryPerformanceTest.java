package com.priritia.fileSystem.implementations.performancetester;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator;
import com.priritia.util.exception.PririTiaException;

public class VirtualDirectoryPerformanceTest extends
        FileSystemPerformanceTest {

    /**
     * Builds a VirtualDirectoryDecorator over the mock lower layer. It adds "/V11" under "/", then adds "/V11/V2i" with
     * logical ID "/Di" for i from 1 to childCount-1. With childCount 1000 the test file is
     * "/V11/V2999/aaa.txt". Any exception returns null, and that null becomes the test target.
     */
    public FileSystemInterface loadModule() {
        try {
            FileIdentifier rootVirtualDir = new FileIdentifier(
                    getSessionID(), "/");
            FileIdentifier virtual1FI = new FileIdentifier(getSessionID(),
                    "/V11");

            // 构建测试用虚拟共享关系
            VirtualDirectoryDecorator vdd = new VirtualDirectoryDecorator(getLowerLayer());
            vdd.addVirtualDirectory(rootVirtualDir, virtual1FI, null);
            for (int i = 1; i < getChildCount(); i++) {
                // 模拟共享虚拟文件夹
                FileIdentifier virtualFileID = new FileIdentifier(
                        getSessionID(), "/V11/V2" + i);
                FileIdentifier logicalFileID = new FileIdentifier(
                        getSessionID(), "/D" + i);
                vdd.addVirtualDirectory(virtual1FI, virtualFileID,
                        logicalFileID);
            }

            // 生成测试文件、目录
            setTestParentFolder("/V11");
            setTestChildFolder(getTestParentFolder() + "/V2"
                    + (getChildCount() - 1));
            setTestFile(getTestChildFolder() + "/aaa.txt");

            return vdd;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void unloadModule(FileSystemInterface fileSystem) {
        // Anything that is not a VirtualDirectoryDecorator, including null from a failed load, is skipped.
        if (!(fileSystem instanceof VirtualDirectoryDecorator)) {
            return;
        }

        try {
            ((VirtualDirectoryDecorator) fileSystem)
                    .removeVirtualDirectories(getSessionID());
        } catch (PririTiaException e) {
            e.printStackTrace();
        }
    }
}
