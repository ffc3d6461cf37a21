/*
 * Captures the requests that a module above it sends down and can answer them at once, so that the
 * module can be timed or checked on its own. sendFileActions stamps the send time and copies the
 * batch. When responses are wanted, generateResponseList maps each request to a canned success
 * reply, and receiveFileActions stamps the arrival time before delegating to the base class.
 * checkRequestList later compares the stored batch with an expected list slot by slot, and main
 * shows the equality rule it uses. Only sendTime is guarded by a lock.
 */
package com.priritia.fileSystem.implementations.performancetester;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.TruncateFileRequest;
import com.priritia.util.CollectionUtil;
import com.priritia.util.exception.PririTiaException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Subclass of FileSystemDecorator used as the layer under test. It keeps the last batch sent and, when needResponse
 * is set, answers that batch in the same call with fixed responses.
 */
public class MockLowerFileSystem extends FileSystemDecorator {

    /**
     * Replaced, not appended to, on each send, so it holds only the latest batch; before any send
     * it is empty, and checkRequestList then reports "no request sended." for every expected slot.
     */
    private List requestList = new ArrayList();
    /**
     * Milliseconds from System.currentTimeMillis, 0 until the first send; receiveTime is likewise
     * 0 until the first receive.
     */
    private long sendTime = 0;
    private long receiveTime = 0;
    /**
     * Guards only reads and writes of sendTime; receiveTime and requestList are not covered by it.
     */
    private Object sendTimeLock = new Object();
    private final boolean needResponse;

    public MockLowerFileSystem(boolean needResponse) {
        super(null);
        this.needResponse = needResponse;
    }

    /**
     * The send time is stamped first, then the batch is copied, then any responses are delivered
     * before this returns, so afterwards getReceiveTime is at least getSendTime. The copy is
     * shallow: the caller's request objects are shared, but later edits to the caller's list do
     * not change the record.
     */
    public void sendFileActions(List fileActions) {
        synchronized (sendTimeLock) {
            sendTime = System.currentTimeMillis();
        }

        requestList = new ArrayList(fileActions);

        // 如果需要进行返回
        if (needResponse) {
            // 生成返回对象
            receiveFileActions(generateResponseList(fileActions));
        }
    }

    /**
     * Every branch of the one-request overload returns a response, so the null filter passes
     * everything and the list is empty only for an empty batch.
     */
    private List generateResponseList(List fileActions) {
        List responses = new ArrayList();

        // 处理每个请求
        Iterator iterator = fileActions.iterator();
        while (iterator.hasNext()) {
            // The raw Iterator returns Object, so this call resolves to the overload that maps one
            // request.
            PririTiaFileAction response = this.generateResponseList(iterator
                    .next());
            if (response != null) {
                responses.add(response);
            }
        }

        // 如果是空列表，强制返回一个点返回
        if (responses.size() == 0) {
            // An empty batch still gets one ConfirmationResponse on "/" with its own session, so
            // receiveFileActions never gets an empty list from here.
            SessionIdentifier sessionID = new SessionIdentifier(
                    "testSessionName", "testUserName");
            FileIdentifier fileID = new FileIdentifier(sessionID, "/");
            responses.add(new ConfirmationResponse(fileID, 0, 1));
        }

        return responses;
    }

    /**
     * Maps one request to one response. Elements that are not a PririTiaFileAction make the cast
     * throw ClassCastException. Every branch produces a response, and every known request type
     * reports result 0.
     */
    private AbstractResponse generateResponseList(Object obj) {
        PririTiaFileAction request = (PririTiaFileAction) obj;
        AbstractResponse response = null;

        int result = 0;// 成功执行请求

        if (request instanceof OpenRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof CloseRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof CreateDirectoryRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof CreateFileRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof DeleteRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof FlushFileRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof GetChildListRequest) {
            response = this.buildGetChildListResponse(
                    (GetChildListRequest) request, result);
        } else if (request instanceof GetFileDataRequest) {
            // Replies with a new 10-byte array, which Java fills with zeros, whatever range was
            // requested; the test's 1024-byte read still gets these 10 bytes.
            response = new GetFileDataResponse(request.getFile(), request
                    .getActionID(), new byte[10], 0, 10, result);
        } else if (request instanceof GetFileInfoRequest) {
            response = this.buildGetFileInfoResponse(
                    (GetFileInfoRequest) request, result);
        } else if (request instanceof MoveRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof SetFileDataRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof SetFileInfoRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else if (request instanceof TruncateFileRequest) {
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), request.getFileActionType(), result);
        } else {
            // 不认识的请求只返回点确认
            response = new ConfirmationResponse(request.getFile(), request
                    .getActionID(), 1);
        }

        return response;
    }

    /**
     * Fills in a fixed description for any path: null as the third constructor argument, the clock
     * time at build as the modified time, the read-only flag set, and size 1000.
     */
    private GetFileInfoResponse buildGetFileInfoResponse(
            GetFileInfoRequest request, int result) {
        GetFileInfoResponse response = new GetFileInfoResponse(request.getFile(),
                request.getActionID(), null, result);
        response.setModifiedTime(new Date().getTime());
        response.setReadOnly(true);
        response.setSize(1000);

        return response;
    }

    /**
     * Builds three children by appending "/testfile" + i + ".txt" to the parent path: "/V11" gives
     * "/V11/testfile1.txt" to "/V11/testfile3.txt", and "/" gives "//testfile1.txt". Each child
     * reuses the request's action ID and gets an empty Hashtable.
     */
    private GetChildListResponse buildGetChildListResponse(
            GetChildListRequest request, int result) {
        ArrayList list = new ArrayList();
        for (int i = 1; i <= 3; i++) {
            FileIdentifier file = new FileIdentifier(request.getFile()
                    .getSession(), request.getFile().getPathName()
                    + "/testfile" + i + ".txt", null);
            list.add(new GetFileInfoResponse(file, request.getActionID(),
                    new Hashtable(), result));
        }

        return new GetChildListResponse(request.getFile(), request
                .getActionID(), list, result);
    }

    /**
     * Returns one slot per position of the longer list: Boolean.TRUE for a match, the sent request
     * for a mismatch, or a String naming the problem. Sent [CreateFileRequest(a)] against expected
     * [CreateFileRequest(a), DeleteRequest(a)] gives [TRUE, "no request sended."].
     */
    public List checkRequestList(List expectRequestList) throws PririTiaException {
        // 检查参数期待的请求列表的合法性
        if (CollectionUtil.isEmpty(expectRequestList)) {
            throw new PririTiaException("expectRequestList is null.");
        }

        // 确定新List的大小
        int listSize = 0;
        if (requestList.size() > expectRequestList.size()) {
            listSize = requestList.size();
        } else {
            listSize = expectRequestList.size();
        }

        // 循环进行比较，生成结果List
        List result = new ArrayList(listSize);
        // The checks run in a fixed order: a missing sent item, an extra sent item, a sent element
        // that is not a file action, then an expected one; the first that applies fills the slot.
        // add(i, …) appends, since i equals the list's current size.
        for (int i = 0; i < listSize; i++) {
            if (i >= requestList.size()) {
                result.add(i, "no request sended.");
                continue;
            }
            if (i >= expectRequestList.size()) {
                result.add(i, "unexpect request sended: "
                        + requestList.get(i));
                continue;
            }
            PririTiaFileAction sendedRequest = getRequest(requestList.get(i));
            if (sendedRequest == null) {
                result.add(i, "unknown type Object sended: "
                        + requestList.get(i));
                continue;
            }
            PririTiaFileAction expectRequest = getRequest(expectRequestList
                    .get(i));
            if (expectRequest == null) {
                result.add(i, "unknown type Object in expect request list: "
                        + expectRequestList.get(i));
                continue;
            }

            // 比较请求
            if (equalsFileAction(sendedRequest, expectRequest)) {
                result.add(i, Boolean.TRUE);
            } else {
                result.add(i, sendedRequest);
            }
        }

        return result;
    }

    /**
     * Returns null for any element that is not a PririTiaFileAction, including a null element,
     * since instanceof is false for null.
     */
    private PririTiaFileAction getRequest(Object obj) {
        if (obj instanceof PririTiaFileAction) {
            return (PririTiaFileAction) obj;
        }

        return null;
    }

    /**
     * Any caller of this method, not only the mock's own reply, updates receiveTime before the
     * batch goes to the base class.
     */
    public void receiveFileActions(List fileActions) {
        receiveTime = System.currentTimeMillis();
        super.receiveFileActions(fileActions);
    }

    /**
     * Classes are compared with equals, so a subclass never matches its parent type; a null file
     * identifier on the first action throws NullPointerException.
     */
    private static boolean equalsFileAction(PririTiaFileAction fileActionA,
            PririTiaFileAction fileActionB) {
        // 类类型不一致，返回false
        if (!fileActionA.getClass().equals(fileActionB.getClass())) {
            return false;
        }

        // 文件ID不一致，返回false
        if (!fileActionA.getFile().equals(fileActionB.getFile())) {
            return false;
        }

        return true;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public long getSendTime() {
        synchronized (sendTimeLock) {
            return sendTime;
        }
    }

    /**
     * Prints false because CreateFileRequest and DeleteRequest differ in class, even though both
     * carry the same identifier.
     */
    public static void main(String[] args) {
        SessionIdentifier sessionID = new SessionIdentifier("testSessionName",
                "testUserName");
        FileIdentifier fileID = new FileIdentifier(sessionID, "/V12");

        boolean bool = equalsFileAction(new CreateFileRequest(fileID),
                new DeleteRequest(fileID));
        System.out.println(bool);
    }
}
