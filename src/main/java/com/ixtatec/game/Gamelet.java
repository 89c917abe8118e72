/*
 * Ties the MIDlet lifecycle to one shared StatsCanvas engine held in static fields. The
 * constructor records the instance and the engine and starts an Initializer. startApp acts only
 * once initialization is done or started is set, and under engine.lock it either starts the
 * engine's thread or resumes it. pauseApp, destroyApp and launch hand off to the engine or to an
 * ExitThread.
 */
package com.ixtatec.game;

import javax.microedition.midlet.MIDlet;

import unnamed.ExitThread;
import unnamed.StatsCanvas;
import unnamed.Initializer;

public abstract class Gamelet extends MIDlet {
   public static StatsCanvas engine;
   public static Gamelet instance = null;
   public static boolean started = false;
   public static String cmsUrl = "http://portal.example/gamecms/go/jpgd";

   public Gamelet(StatsCanvas context) {
      instance = this;
      engine = context;
      new Initializer(this, context, -6, -7);
   }

   public void startApp() {
      if(Initializer.initialized || started) {
         synchronized(engine.lock) {
            // the game loop is started once, later calls only resume it
            if(engine.thread == null && engine.running) {
               engine.state = 0;
               engine.thread = new Thread(engine);
               engine.thread.start();
            } else {
               engine.resume();
            }

         }
      }
   }

   protected void pauseApp() {
      engine.pause();
   }

   public void destroyApp(boolean unconditional) {
      engine.shutdown(true);
   }

   public final void launch() {
      new ExitThread(this).start();
   }
}
