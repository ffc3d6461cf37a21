/*
 * Manual driver that builds a JobPriorityQueue of Messages and adds ten messages with ids 0 to 9.
 * Its processJob prints each message id and then sleeps for 300 ms. The order in which jobs run
 * comes from MessageComparator; the other constructor arguments are passed as given.
 */
package com.priritia.util.concurrent;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;

import java.util.Comparator;

public class TestJobPriorityQueue {

    private JobPriorityQueue priorityQueue;


    public TestJobPriorityQueue() {

        init();
    }

    private void init() {
        priorityQueue = new JobPriorityQueue(30, new MessageComparator(), -1) {
            public void processJob(Object job) {
                doSendMessage((Message) job);
            }
        };
    }


    private void doSendMessage(Message message) {
        System.out.println(message.getMessageId());
        try {
            // Each processed job holds its caller for 300 ms, so the ids print slowly enough to
            // follow.
            Thread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class MessageComparator implements Comparator {

        /**
         * Higher priority sorts first. On equal priority, the smaller
         * ChannelProcessorMessageSequenceID comes first, and after that the smaller
         * JobPriorityQueueSequenceId. A complete tie returns -1, so this method never returns 0.
         */
        public int compare(Object a, Object b) {
            Message messageA = (Message) a;
            Message messageB = (Message) b;
            if (messageA.getPriority() > messageB.getPriority()) {
                return -1;
            } else if (messageA.getPriority() == messageB.getPriority()) {
                long seqA = messageA.getLongAttribute("ChannelProcessorMessageSequenceID");
                long seqB = messageB.getLongAttribute("ChannelProcessorMessageSequenceID");
                if (seqA > seqB) {
                    return 1;
                } else if (seqA == seqB) {
                    seqA = messageA.getLongAttribute("JobPriorityQueueSequenceId");
                    seqB = messageB.getLongAttribute("JobPriorityQueueSequenceId");
                    if (seqA > seqB) {
                        return 1;
                    }
                    return -1;
                }
                return -1;
            }
            return 1;
        }

    }

    public void doTest() {
        Message msg = null;
        for (int i = 0; i < 10; i++) {
            msg = CommunicationFactory.getSingleton().createMessage();
            // The id is the loop index as a string, which is what doSendMessage prints.
            msg.setMessageId(i + "");
            priorityQueue.addJob(msg);
        }
    }

    public static void main(String[] args) {
        new TestJobPriorityQueue().doTest();
    }
}
