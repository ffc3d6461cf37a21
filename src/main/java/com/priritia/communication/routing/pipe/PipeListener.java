package com.priritia.communication.routing.pipe;

import com.priritia.communication.Message;

/**
 * Callbacks from a pipe. PipeImpl calls them while holding its listener lock, so they should not
 * block.
 */
public interface PipeListener {

  /**
   * notify this listener a received message
   * @param message the received message
   */
  void receiveMessage(Message message);

  /**
   * Invoke this function to notify the pipe is closed.
   * @param pipe the pipe closed
   */
  void handlePipeClosed(Pipe pipe);

  /**
   *  Invoke this function to notify the pipe is connected.
   * @param pipe the pipe connected.
   */
  void handlePipeConnected(Pipe pipe);
}
