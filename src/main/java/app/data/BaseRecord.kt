package app.data

sealed class BaseRecord<out T>() {
   // Overload whose argument is ignored
   // Delegates to the no-arg constructor, so both overloads build identical records.
   constructor(marker: Int) : this()
}
