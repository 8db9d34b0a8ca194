/*
 * Collects the per-element data of a serial descriptor in four parallel lists plus a name set,
 * which PluginSerialDescriptor's init block copies into arrays. addElement keeps all four lists
 * the same length, so index i in each list describes one element.
 */
package app.serialization

import d8.UnlockCheck

class ClassSerialDescriptorBuilder(@JvmField val serialName: String) {

    @JvmField
    val elementNames: ArrayList<String> = ArrayList()

    @JvmField
    val elementNameSet: HashSet<String> = HashSet<String>()

    @JvmField
    val elementDescriptors: ArrayList<UnlockCheck> = ArrayList()

    @JvmField
    val elementAnnotations: ArrayList<List<Annotation>> = ArrayList()

    @JvmField
    val elementOptionals: ArrayList<Boolean> = ArrayList()

    companion object {
        // Registers a required element without annotations; names must be unique.
        @JvmStatic
        fun addElement(builder: ClassSerialDescriptorBuilder, name: String, descriptor: UnlockCheck) {
            // The duplicate check runs before any list is touched, so a rejected name leaves the
            // builder unchanged.
            if (!builder.elementNameSet.add(name)) {
                val message = "Element with name '" + name + "' is already registered in " + builder.serialName
                val exception = IllegalArgumentException(message)
                throw exception
            }
            builder.elementNames.add(name)
            builder.elementDescriptors.add(descriptor)
            builder.elementAnnotations.add(emptyList())
            builder.elementOptionals.add(false)
        }
    }
}
