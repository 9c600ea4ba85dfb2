/*
 * Turns nodes from the wrapped source into the nodes that a named reference attribute points to.
 * resolveAttr inspects the wrapped node class at construction and after each flushChain, and picks
 * a mode and the referenced class id. matches then pulls wrapped nodes and copies each reference
 * target into the caller's visitor. getNodeType reports the referenced class rather than the
 * wrapped one. For array attributes, currentRef and refPos keep the open array and the next item
 * between calls, so one wrapped node can yield several matches.
 */
package app.route;

public final class AttributeRefFilter extends WrappingTileSource {


	public AttributeRefFilter(FilterContext source, String attrName) throws DatasetException {
		super(source);
		this.attrName = attrName;
		resolveAttr();
	}
			
	private final String attrName;
	private short attrId;
	private int targetClassId;
	private int mode;
	private NodeCursor currentRef = new NodeCursor();
	private int refPos = -1;

	/**
	 * The wrapped chain may now carry a different node class, so the attribute id, mode and target
	 * class are resolved again.
	 */
	@Override
	public final void flushChain() throws DatasetException { super.flushChain(); resolveAttr(); }

	/**
	 * The mode encodes the reference kind: 0 single direct, 1 single LinkRefRev, 2 array of
	 * direct, 3 array of LinkRefRev. targetClassId is the referenced class that getNodeType gives.
	 */
	private void resolveAttr() throws DatasetException {
		// With no innermost source there is nothing to inspect, and the previous mode and ids are
		// kept.
		if (getInnermost() == null) return;

		RaveClass nodeType = getWrapped().getNodeType();
		attrId = nodeType.indexOfField(attrName);
		RaveClass attrType = nodeType.getFieldClass(attrId);

		if (attrType.isArray()) {
			// Array items that equal the same registry class used in the scalar case below take
			// the direct mode, and the target comes from the node class's declared field type.
			if (attrType.getArrayItemClass() == ClassRegistry.forTypeCode(11)) {
				targetClassId = nodeType.getFieldType(attrId).getTypeId();
				mode = 2;
			} else if (attrType.getArrayItemClass().getName().equals("LinkRefRev")) {
				// For LinkRefRev items the target class is the type of the item class's first
				// field.
				targetClassId = attrType.getArrayItemClass().getFieldType((short)0).getTypeId();
				mode = 3;
			} else throw new DatasetException("Attribute is not a reference");
		} else { 
			if (attrType == ClassRegistry.forTypeCode(11)) {
				targetClassId = nodeType.getFieldType(attrId).getTypeId();
				mode = 0;
			} else if (attrType.getName().equals("LinkRefRev")) {
				targetClassId = attrType.getFieldType((short)0).getTypeId();
				mode = 1;
			} else throw new DatasetException("Attribute is not a reference");
		}
	}

	@Override
	public final boolean matches(GeometryVisitor visitor) throws DatasetException {

		GeometryVisitor node = getWrapped().getNode();

		switch (mode) {

		case 0:
			
			NodeCursor ref;

			// Mode 0 skips wrapped nodes whose reference is null, so one call may consume several
			// wrapped nodes.
			while (getWrapped().matches(node))
				if ((ref = node.getParentAt(attrId)) != null) {
					visitor.copyFrom(ref); return true; 
				}
			
			break;
		case 1:

			// Mode 1 consumes one wrapped node per call and follows the first field of the
			// LinkRefRev value at the attribute offset.
			if (getWrapped().matches(node)) {				
				visitor.copyFrom(node.withOffset(attrId).getParentAt((short)0));
				return true;
			} 
			
			break;
		case 2:
		
			// A new wrapped node is fetched only after the current array is used up. The do-while
			// skips nodes whose array is empty and exits early when the wrapped source runs out.
			if (currentRef.isNull() || refPos >= currentRef.getCount())
				do {
					if (!getWrapped().matches(node)) break;
					 currentRef = node.withOffset(attrId);
					 refPos = 0;
				}
				while (currentRef.getCount() <= 0);
			
			// This check returns false when the wrapped source ended while the array was still
			// used up. Example: an array of 3 items yields items 0, 1 and 2 over three calls, and
			// the fourth call moves on to the next node.
			if (!currentRef.isNull() && refPos < currentRef.getCount()) {
				visitor.copyFrom(currentRef.childAt(refPos).getParent());
				refPos++;
				return true;
			}

			break;
		case 3:
		
			if (currentRef.isNull() || refPos >= currentRef.getCount())
				do {
					if (!getWrapped().matches(node)) break;
					 currentRef = node.withOffset(attrId);
					 refPos = 0;
				}
				while (currentRef.getCount() <= 0);
			
			if (!currentRef.isNull() && refPos < currentRef.getCount()) {
				visitor.copyFrom(currentRef.childAt(refPos).getParentAt((short)0));
				refPos++;
				return true;
			}

			break;
		}
	
		return false;
	}

	
	@Override
	public final RaveClass getNodeType() { return this.getCursor().getClassByIndex((short)targetClassId); }
	
}
