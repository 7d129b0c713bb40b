package app.data;

public abstract class BaseRecord {
   public BaseRecord() {
   }

   // Overload whose argument is ignored
   public BaseRecord(int marker) {
      // Delegates to the no-arg constructor, so both overloads build identical records.
      this();
   }
}
