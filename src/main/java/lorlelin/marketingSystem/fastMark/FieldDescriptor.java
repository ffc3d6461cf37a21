package lorlelin.marketingSystem.fastMark;

import java.util.Vector;

// represents a database column 
public class FieldDescriptor
{
   /**
    * The flags are set independently; nothing here stops a field from being, say, both date and
    * numeric.
    */
   private String dbName;
   private String caption; 
   private boolean isDate;
   private boolean isNumeric;
   private boolean isDiscrete;
   private boolean isGroupable;
   
   /**
    * Starts as an empty Vector, so the getter never returns null unless setDiscreteMappings is
    * given null.
    */
   private Vector discreteMappings = new Vector();

   /**
    * @return Returns the caption.
    */
   public String getCaption() {
      return caption;
   }
   /**
    * @param caption The caption to set.
    */
   public void setCaption(String caption) {
      this.caption = caption;
   }
   /**
    * @return Returns the dbName.
    */
   public String getDbName() {
      return dbName;
   }
   /**
    * @param dbName The dbName to set.
    */
   public void setDbName(String dbName) {
      this.dbName = dbName;
   }
   /**
    * @return Returns the discreteMappings.
    */
   public Vector getDiscreteMappings() {
      // Returns the stored Vector itself, so changes made by the caller show up in this
      // descriptor.
      return discreteMappings;
   }
   /**
    * @param discreteMappings The discreteMappings to set.
    */
   public void setDiscreteMappings(Vector discreteMappings) {
      // Keeps the given Vector by reference, so the caller and this descriptor share it. A null is
      // stored as given.
      this.discreteMappings = discreteMappings;
   }
   /**
    * @return Returns the isDate.
    */
   public boolean isDate() {
      return isDate;
   }
   /**
    * @param isDate The isDate to set.
    */
   public void setDate(boolean isDate) {
      this.isDate = isDate;
   }
   /**
    * @return Returns the isDiscrete.
    */
   public boolean isDiscrete() {
      return isDiscrete;
   }
   /**
    * @param isDiscrete The isDiscrete to set.
    */
   public void setDiscrete(boolean isDiscrete) {
      this.isDiscrete = isDiscrete;
   }
   /**
    * @return Returns the isGroupable.
    */
   public boolean isGroupable() {
      return isGroupable;
   }
   /**
    * @param isGroupable The isGroupable to set.
    */
   public void setGroupable(boolean isGroupable) {
      this.isGroupable = isGroupable;
   }
   /**
    * @return Returns the isNumeric.
    */
   public boolean isNumeric() {
      return isNumeric;
   }
   /**
    * @param isNumeric The isNumeric to set.
    */
   public void setNumeric(boolean isNumeric) {
      this.isNumeric = isNumeric;
   }
}
