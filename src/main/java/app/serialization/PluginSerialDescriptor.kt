/*
 * Holds an array-backed description of a class's serial elements, built once from a
 * ClassSerialDescriptorBuilder whose parallel lists the init block copies. Lookups by index read
 * the arrays, and lookups by name read a name-to-index map. Equality compares names, kinds and
 * type parameters, and the hash code is computed lazily.
 */
package app.serialization

import app.util3.AppUtils
import c8.j_2
import c8.r0_2
import r6.CollectionMapper
import r6.ListUtils
import r6.MapCapacity

class PluginSerialDescriptor(
    @JvmField val serialName: String,
    @JvmField val kind: AppUtils,
    @JvmField val elementsCount: Int,
    typeParameters: List<ElementDescriptor>,
    builder: ClassSerialDescriptorBuilder
) : ElementDescriptor, j_2 {

    @JvmField
    val elementNameSet: HashSet<String>
    @JvmField
    val elementNames: Array<String>
    @JvmField
    val elementDescriptors: Array<ElementDescriptor>
    @JvmField
    val elementAnnotations: Array<List<Annotation>>
    @JvmField
    val elementOptionals: BooleanArray
    @JvmField
    val elementIndexByName: Map<String, Int>
    @JvmField
    val typeParameterDescriptors: Array<ElementDescriptor>
    @JvmField
    val hashCodeLazy: Lazy<Int>

    override fun getName(): String = serialName

    override fun b(): Set<String> = elementNameSet

    override fun isNullable(): Boolean = false

    // -3 marks a name that is not an element of this descriptor.
    override fun getElementIndex(name: String): Int = elementIndexByName[name] ?: -3

    override fun getKind(): AppUtils = kind

    override fun getElementsCount(): Int = elementsCount

    override fun getElementName(index: Int): String = elementNames[index]

    override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotations[index]

    override fun getElementDescriptor(index: Int): ElementDescriptor = elementDescriptors[index]

    override fun isElementOptional(index: Int): Boolean = elementOptionals[index]

    override fun getAnnotations(): List<Annotation> = emptyList()

    override fun isInline(): Boolean = false

    /**
     * Equality checks the serial name, type parameters, element count, and each element's
     * descriptor name and kind. Element names, annotations and optional flags are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PluginSerialDescriptor) return false
        if (serialName != other.getName()) return false
        if (!typeParameterDescriptors.contentEquals(other.typeParameterDescriptors)) return false
        if (elementsCount != other.getElementsCount()) return false

        for (index in 0 until elementsCount) {
            if (elementDescriptors[index].getName() != other.getElementDescriptor(index).getName() ||
                elementDescriptors[index].getKind() != other.getElementDescriptor(index).getKind()
            ) {
                return false
            }
        }

        return true
    }

    override fun hashCode(): Int {
        // Computed on the first call by r0_2.e from this descriptor and its type parameters, then
        // reused.
        return hashCodeLazy.value
    }

    override fun toString(): String {
        // Produces text such as "User(id: kotlin.Int, name: kotlin.String)", rendering each
        // element with IndexedFunction selector 0.
        return ListUtils.joinToText(
            with(AppUtils) { 0 until elementsCount },
            ", ",
            "$serialName(",
            ")",
            IndexedFunction(0, this),
            24
        )
    }

    init {
        val source = builder.elementNames
        // The set is sized from the builder's name list before the names are copied in.
        val set = HashSet<String>(MapCapacity.capacityFor(CollectionMapper.sizeOrDefault(source, 12)))
        source.toCollection(set)
        elementNameSet = set

        // The names, annotations and optional flags are copied into new arrays, so later builder
        // changes do not reach them. elementsCount comes from the constructor argument, not from
        // these arrays.
        elementNames = source.toTypedArray()
        elementDescriptors = r0_2.c(builder.elementDescriptors)
        elementAnnotations = builder.elementAnnotations.toTypedArray()
        elementOptionals = builder.elementOptionals.toBooleanArray()
        // If a name occurred twice, associate would keep its last index; addElement rejects
        // duplicates.
        elementIndexByName = elementNames.withIndex().associate { it.value to it.index }
        typeParameterDescriptors = r0_2.c(typeParameters)
        // lazy defers the hash until hashCode is first called, after init has filled every field
        // it reads.
        hashCodeLazy = lazy {
            r0_2.e(this, typeParameterDescriptors)
        }
    }
}
