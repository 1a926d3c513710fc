package com.telvivan.maatri;

import java.util.Vector;

class QueryRecord {
	static int       noErrorCode  = -1;
	static String    primaryIdKey = "PrimaryID";
	
    static int       instanceCount = 0;
    private int      recordId  = 0;
    private Class    dbClass   = null;
    private ObjectDescriptor dbObject  = null;
    private String   queryText = "";
    private ResultSet source     = null;
    private ResultSet resultSet   = null;
    private RowCursor   rowCursor    = null;
    private Database    database     = null;
    private Vector   plan      = null;
    String tag    = "", alias  = "", comment  = "";

    QueryRecord (String query) {
        // Ids start at 1 and rise with each record created.
        recordId  = ++instanceCount;
        queryText = query;
    }
    
    int getRecordId(){
        return recordId;
    }
    
    String getQueryText(){
        return queryText;
    }
    
    Class getDbClass(){
        return dbClass;
    }
    
    ResultSet getResultSet(){
        return resultSet;
    }
    
    /** Binds the given running database class to this query record. */
    void bindDbObject(ObjectDescriptor descriptor) throws MaatriException {
        dbObject = descriptor;
        // The class named by the descriptor must be loadable by name.
        ClassReflector reflector = new ClassReflector(SupportUtils.loadClassByName(descriptor.getClassName()));
        reflector.load();
        dbClass = reflector.getReflectedClass();
        // The descriptor's database replaces any set earlier with bindDatabase.
        bindDatabase(descriptor.getDatabase());
    }
    
    /** Binds the given database to this query record, for statements that has side-effects. */
    void bindDatabase(Database db){
        database = db;
    }
    
    /** Binds a source vector (from ResultSet) to this query record. */
    void bindSource(ResultSet v) throws MaatriException {
    	source = v;
    }

    /** Returns a string representation for this record. */
    @Override
    public String toString(){
        String m = "Record[ID="+getRecordId();
        m+=",";
        m+="QueryText="+getQueryText();
        m+=",";
        // Requires bindDbObject first, since dbClass is null until then.
        m+="dbObject="+getDbClass().getName();
        m+="]";
        return m;
    }

    /** Parse the query, and get the query execution plan. */
    void parseQuery() throws MaatriException{
        // The query "*" needs no plan; executePlan then returns the bound source as the result.
        if (queryText.equals("*"))
            return;
    	QueryCompiler compiler = new QueryCompiler(queryText);
    	if (compiler.getErrorCode()!=noErrorCode){
            String s = compiler.getErrorMessage();
            compiler=null;
            throw new MaatriException(-1,null,s);    		
    	}
        Vector qv = compiler.getPlan();
        if (qv==null||qv.size()==0)
            throw new MaatriException(-1,null,"Query execution plan failure!");           
        // The plan is copied so the compiler and its vector can be dropped.
        plan = new Vector();
        for (int x=0; x<qv.size(); x++) 
            plan.add(qv.get(x));
        String s = compiler.getCompiledQuery();
        // From here queryText holds the compiled text, not the text given to the constructor.
        queryText=s;
        qv=null;
        compiler=null;
        System.gc();
    }
    
    
    /** Execute the query execution plan. */
    void executePlan() throws MaatriException{
        // A "*" query without a bound source has no cursor, so nextRow and previousRow return
        // null.
        if (queryText.equals("*")){
            resultSet = source;
            rowCursor = resultSet!=null?resultSet.getCursor():null;
            return;
        }
        // Any other query needs parseQuery to have run first.
        if (plan==null||plan.size()==0)
            throw new MaatriException(-1,null,"Query execution plan not found!");   
        QueryExecutor executor = new QueryExecutor(database, dbObject, dbClass, source, plan); 
        executor.execute();
        resultSet = executor.getResultSet();
        rowCursor = resultSet!=null?resultSet.getCursor():null;
        executor=null;
        System.gc();
    }
    
    /**
     * Returns the next row in a resultset, based on some sorting order, or null if there is none.
    */
    Object nextRow() {
        return rowCursor!=null && rowCursor.moveNext()?rowCursor.getNextRow():null;
    }
 
    /**
     * Returns the previous row in a resultset, based on some sorting order, or null if there is none.
    */
    Object previousRow() {
        return rowCursor!=null&&rowCursor.movePrevious()?rowCursor.getPreviousRow():null;
    }
}
