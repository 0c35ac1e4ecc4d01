import java.util.Vector;

//  Description: This is a runnable thread. It is used to add the correct layer
//		 to the layer/index hierarchy.

public class AddLayerWorker implements Runnable
   {

   private Vector layer;
   private String	fname;

   public AddLayerWorker(Vector layer, String fname)
      {
      this.layer = layer;
      this.fname = fname;
      }


   /**
    * Mounts one index, fully unless FAST_BOOT is ON, and adds it to the layer only if its data
    * index file exists in the pool.
    */
   public void run()
      {
      Index	ind;
      ind = new Index(fname);
      ind.mount(!ConfigDB.getFastBoot());
      if (FileUtil.fileExists(ConfigDB.getPoolDir()+"/"+ind.getModel()+"/"+ind.getDataIndexFile()))
        layer.addElement(ind);
      else Log.error("orphan index "+ind.getLayer()+"/"+ind.getModel()+"/"+FileUtil.getFileName(ind.getFileName())+".geo");
      }

   }
