/*
 * Keeps a local SQLite copy of four record kinds (content items, categories, newsletters and
 * pages), one table each in the database "Cuckoo", and maps them to and from Content, Category,
 * NewsItem and Notice objects. Each method that reads or writes rows, apart from clearTables,
 * opens the database through SQLiteOpenHelper and runs one insert, update, delete or query. It
 * then copies the results into plain objects or lists and closes the database before returning, so
 * nothing handed back holds a cursor. Writes go by fixed positions in the static column arrays,
 * and readers rely on the same positions. The arrays, the CREATE statements and every reader must
 * therefore stay in step.
 */
package com.drarera.cuckoo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CuckooDatabaseHelper extends SQLiteOpenHelper{
	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 11;
	// Database Name
	private static final String DATABASE_NAME = "Cuckoo";

	private static final String CONTENT_TABLE = "contents";

	/**
	 * This order differs from the CREATE TABLE order: authorId sits at 6 here but at 8 in the
	 * table. Indexes used after a query on this array therefore differ from those used after
	 * SELECT *.
	 */
	private static final String[] CONTENT_COLUMNS = {"id", "title", "introText", "body", "catId", "created", "authorId", "featured","favorite","permalink","imageUrl" };

	private static final String CAT_TABLE = "cats";

	/**
	 * insertCategory and updateCategory store a category's name in title and its color in
	 * imageUrl.
	 */
	private static final String[] CATEGORY_COLUMNS = {"id", "title", "parentId", "imageUrl" };


	private static final String NEWSLETTER_TABLE = "newsletters";

	private static final String[] NEWSLETTER_COLUMNS = {"id", "title", "body", "created", "imageUrl"};

	private static final String PAGE_TABLE = "pages";

	private static final String[] PAGE_COLUMNS = {"id", "title", "body", "created", "imageUrl"};

	public CuckooDatabaseHelper(Context context) {
		// Passing null uses the default cursor factory; the file is opened on the first
		// getReadableDatabase or getWritableDatabase call, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This column order fixes the indexes that SELECT * readers use: featured, favorite and
		// authorId land at 6, 7 and 8. Most columns are TEXT, so numbers stored in them come back
		// as strings, and the readers parse them with Integer.parseInt.
		String CREATE_CONTENT_TABLE = "CREATE TABLE "+CONTENT_TABLE+" ( "
				+"id INTEGER PRIMARY KEY , "
				+"title TEXT, "
				+"introText TEXT, "
				+"body TEXT, "
				+"catId TEXT, "
				+"created TEXT, "
				+"featured TEXT, "
				+"favorite TEXT, "
				+"authorId TEXT, "
				+"'permalink' TEXT, "
				+"imageUrl TEXT )";
		db.execSQL(CREATE_CONTENT_TABLE);
		String CREATE_CAT_TABLE = "CREATE TABLE " +CAT_TABLE+" ( "
				+"id INTEGER PRIMARY KEY , "
				+"title TEXT, "
				+"parentId TEXT, "
				+"imageUrl TEXT )";
		db.execSQL(CREATE_CAT_TABLE);
		// The newsletter and page tables share one layout, and NEWSLETTER_COLUMNS and PAGE_COLUMNS
		// list these names in table order, so both column-array and SELECT * reads use the same
		// indexes.
		String CREATE_NEWSLETTER_TABLE = "CREATE TABLE " + NEWSLETTER_TABLE + " ( "
				+"id INTEGER PRIMARY KEY , "
				+"title TEXT, "
				+"body TEXT, "
				+"created TEXT, "
				+"imageUrl TEXT )";
		db.execSQL(CREATE_NEWSLETTER_TABLE);
		String CREATE_PAGE_TABLE = "CREATE TABLE " + PAGE_TABLE + " ( "
				+"id INTEGER PRIMARY KEY , "
				+"title TEXT, "
				+"body TEXT, "
				+"created TEXT, "
				+"imageUrl TEXT )";
		db.execSQL(CREATE_PAGE_TABLE);
	}
	
	/**
	 * Runs when the stored version is below DATABASE_VERSION. No rows are carried over, so after
	 * an upgrade all four tables are empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS "+CONTENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+CAT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+NEWSLETTER_TABLE);
		db.execSQL("DROP TABLE IF EXISTS "+PAGE_TABLE);
		// Create tables again
		onCreate(db);
	}

	/**
	 * Deletes every row but keeps the tables. It works on the database the caller passes in and
	 * does not close it, so the caller supplies an open writable database and closes it
	 * afterwards.
	 */
	public void clearTables(SQLiteDatabase db){
		db.delete(CONTENT_TABLE, null, null);
		db.delete(CAT_TABLE, null, null);
		db.delete(NEWSLETTER_TABLE, null, null);
		db.delete(PAGE_TABLE, null, null);
	}

	// Adding new contents
	public void insertContent(Content content) {
		// id is an INTEGER PRIMARY KEY, so inserting an id that already exists fails.
		// SQLiteDatabase.insert signals this by returning -1, which is not checked here, so rows
		// that already exist go through updateContent instead.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Fields go into columns by position: fullText is stored in body and views in authorId,
		// the rest in the columns of their own names. Every reader
		// below undoes this same mapping, so a change here must be mirrored in all of them.
		values.put(CONTENT_COLUMNS[0], content.getId());
		values.put(CONTENT_COLUMNS[1], content.getTitle());
		values.put(CONTENT_COLUMNS[2], content.getIntroText());
		values.put(CONTENT_COLUMNS[3], content.getFullText());
		values.put(CONTENT_COLUMNS[4], content.getCategoryId());
		values.put(CONTENT_COLUMNS[5], content.getDate());
		values.put(CONTENT_COLUMNS[7], content.getFeatured());
		values.put(CONTENT_COLUMNS[8], content.getFavorite());
		values.put(CONTENT_COLUMNS[6], content.getViews());
		values.put(CONTENT_COLUMNS[9], content.getPermalink());
		values.put(CONTENT_COLUMNS[10], content.getImageUrl());
		
		// Inserting Row
		db.insert(CONTENT_TABLE, null, values);
		db.close(); // Close database connection
	}
	
	// Getting single content
	public Content getContent(int id) {
		Content content= new Content();
		
		SQLiteDatabase db = this.getReadableDatabase();

		// Because this query selects CONTENT_COLUMNS, the indexes read below follow that array,
		// not the table order; with id as primary key at most one row comes back.
		Cursor cursor= db.query(CONTENT_TABLE, CONTENT_COLUMNS, " id=?",
				new String[] { String.valueOf(id)}, null, null, null, null);
		if(cursor !=null){
			cursor.moveToFirst();
		
		// These reads need the id to exist (countContentById returning 1). With no match,
		// moveToFirst returns false and reading the cursor throws.
		content.setId(Integer.parseInt(cursor.getString(0)));
		content.setTitle(cursor.getString(1));
		content.setIntroText(cursor.getString(2));
		content.setFullText(cursor.getString(3));
		content.setCategoryId(Integer.parseInt(cursor.getString(4)));
		content.setDate(cursor.getString(5));
		// CONTENT_COLUMNS holds authorId at 6, featured at 7 and favorite at 8
		content.setFeatured(Integer.parseInt(cursor.getString(7)));
		content.setFavorite(Integer.parseInt(cursor.getString(8)));
		content.setViews(Integer.parseInt(cursor.getString(6)));
		content.setPermalink(cursor.getString(9));
		content.setImageUrl(cursor.getString(10));
		}
		cursor.close();
		db.close();
		return content;
	}
	
	// Deleting single content
	public int deleteContent(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the number of rows removed: 1 when the id existed, 0 otherwise.
		int status=db.delete(CONTENT_TABLE, " id=?",new String[] { String.valueOf(id) });
		db.close();
		return status;
	}
	
	
	// Getting All contents
	public List<Content> getAllContents() {
		// created is a TEXT column, so "order by created desc" compares strings character by
		// character: for example '9' sorts above '10'. Newest-first order depends on the stored
		// date strings sorting that way.
		List<Content> contentList = new ArrayList<Content>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + CONTENT_TABLE + " order by created desc";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Log.d("DatabaseHelper", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Each row is built inside its own try, so a caught SQLiteException drops only
				// that row and the loop goes on.
				try {
					Content content = new Content();
					// Indexes follow the table order from SELECT *: 6 is featured, 7 is favorite
					// and 8 is authorId. They land in featured, favorite and views, as written by
					// insertContent.
					content.setId(Integer.parseInt(cursor.getString(0)));
					content.setTitle(cursor.getString(1));
					content.setIntroText(cursor.getString(2));
					content.setFullText(cursor.getString(3));
					content.setCategoryId(Integer.parseInt(cursor.getString(4)));
					content.setDate(cursor.getString(5));
					content.setFeatured(Integer.parseInt(cursor.getString(6)));
					content.setFavorite(Integer.parseInt(cursor.getString(7)));
					content.setViews(Integer.parseInt(cursor.getString(8)));
					content.setPermalink(cursor.getString(9));
					content.setImageUrl(cursor.getString(10));

					// Rows with an empty title are left out of the list; getContentIdsWithoutTitle
					// returns the ids of exactly these rows.
					if (!content.getTitle().equals("")) {
						contentList.add(content);
					}
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			Log.d("DatabaseHelper", contentList.size() + " getAllContents");
		}
		cursor.close();
		db.close();
		
		// return content list
		return contentList;
	}

	public List<Content> getContentsPage(int offset,int page){
		List<Content> pageList = new ArrayList<Content>();
		SQLiteDatabase db = this.getReadableDatabase();
		// SQLite reads "LIMIT a,b" as skip a rows, then return up to b, so offset is the number
		// skipped and page is the page size. For example, offset 20 and page 10 give the 21st to
		// 30th rows by created. Empty-title rows are dropped after the limit, so a page can hold
		// fewer than page items.
		String selectQuery ="SELECT * FROM " + CONTENT_TABLE + " order by created desc LIMIT " + offset + "," + page;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if(cursor.moveToFirst())
		{
			do {
				try {
					Content content = new Content();
					content.setId(Integer.parseInt(cursor.getString(0)));
					content.setTitle(cursor.getString(1));
					content.setIntroText(cursor.getString(2));
					content.setFullText(cursor.getString(3));
					content.setCategoryId(Integer.parseInt(cursor.getString(4)));
					content.setDate(cursor.getString(5));
					content.setFeatured(Integer.parseInt(cursor.getString(6)));
					content.setFavorite(Integer.parseInt(cursor.getString(7)));
					content.setViews(Integer.parseInt(cursor.getString(8)));
					content.setPermalink(cursor.getString(9));
					content.setImageUrl(cursor.getString(10));

					if (!content.getTitle().equals("")) {
						pageList.add(content);
					}
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return pageList;
	}

	// Getting all contents of a category
	public List<Content> getContentsByCatId(int categoryId){
		List<Content> contentList = new ArrayList<Content>();
		// catId is a TEXT column, so SQLite applies text affinity to the number and compares as
		// text: categoryId 5 matches a stored '5'. Unlike getAllContents, rows with an empty title
		// are kept.
		String selectQuery = "SELECT * FROM " + CONTENT_TABLE + " WHERE catId = " + categoryId + " order by created desc";

		SQLiteDatabase db = this.getReadableDatabase();
		Log.d("DatabaseHelper", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				try {
					Content content = new Content();
					content.setId(Integer.parseInt(cursor.getString(0)));
					content.setTitle(cursor.getString(1));
					content.setIntroText(cursor.getString(2));
					content.setFullText(cursor.getString(3));
					content.setCategoryId(Integer.parseInt(cursor.getString(4)));
					content.setDate(cursor.getString(5));
					content.setFeatured(Integer.parseInt(cursor.getString(6)));
					content.setFavorite(Integer.parseInt(cursor.getString(7)));
					content.setViews(Integer.parseInt(cursor.getString(8)));
					content.setPermalink(cursor.getString(9));
					content.setImageUrl(cursor.getString(10));
					contentList.add(content);
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			Log.d("DatabaseHelper", contentList.size() + " getAllContentsByCatId");
		}
		cursor.close();
		db.close();

		// return content list
		return contentList;
	}

	public List<Content> getFavoriteContents(){
		List<Content> contentList = new ArrayList<Content>();
		// insertContent and updateContent fill favorite from getFavorite(), so this returns rows
		// marked as favorite with 1.
		String selectQuery = "SELECT * FROM " + CONTENT_TABLE+" WHERE favorite = '1' "+ " order by created desc";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Log.d("DatabaseHelper", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				try {
					Content content = new Content();
				content.setId(Integer.parseInt(cursor.getString(0)));
				content.setTitle(cursor.getString(1));
				content.setIntroText(cursor.getString(2));
				content.setFullText(cursor.getString(3));
				content.setCategoryId(Integer.parseInt(cursor.getString(4)));
				content.setDate(cursor.getString(5));
				content.setFeatured(Integer.parseInt(cursor.getString(6)));
				content.setFavorite(Integer.parseInt(cursor.getString(7)));
				content.setViews(Integer.parseInt(cursor.getString(8)));
				content.setPermalink(cursor.getString(9));
				content.setImageUrl(cursor.getString(10));
				// No empty-title filter here, unlike getAllContents and getContentsPage.
				contentList.add(content);
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			Log.d("DatabaseHelper", contentList.size() + " getAllFavorites");
		}
		cursor.close();
		db.close();
		
		// return content list
		return contentList;
	}
	
	// Adding new category
	public void insertCategory(Category cat) {
		// Like insertContent, this fails for an id already in the table; existing categories go
		// through updateCategory.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CATEGORY_COLUMNS[0], cat.getId());
		values.put(CATEGORY_COLUMNS[1], cat.getName());
		values.put(CATEGORY_COLUMNS[2], cat.getParentId());
		values.put(CATEGORY_COLUMNS[3], cat.getColor());
		
		// Inserting Row
		db.insert(CAT_TABLE, null, values);
		db.close(); // Close database connection
	}

	// Getting single category
	public Category getCategory(int id) {
		Category category = new Category();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(CAT_TABLE, CATEGORY_COLUMNS, " id = ? ", new String[] { String.valueOf(id) }, null, null, null, null);
		// If no row matches, the Category is returned as newly built. The catch wraps the whole
		// fill, so a parentId that is not a number stops the fill after id and name are set, and
		// the partly filled object is still returned.
		if (cursor != null && cursor.moveToFirst()) {
			try {
				category.setId(cursor.getInt(0));
				category.setName(cursor.getString(1));
				category.setParentId(Integer.parseInt(cursor.getString(2)));
				category.setColor(cursor.getString(3));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		cursor.close();
		db.close();
		return category;
	}
	
	
	// Deleting single category
	public int deleteCategory(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Only the category row is removed; its content rows stay until deleteContentsByCatId is
		// called with the same id.
		int status = db.delete(CAT_TABLE, " id = ?", new String[]{String.valueOf(id)});
		db.close();
		return status;
	}
	
	// get All categories
	public List<Category> getAllCategories() {
		List<Category> categoryList = new ArrayList<Category>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + CAT_TABLE;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// No ORDER BY is given, so categories come back in whatever order SQLite returns them.
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					Log.d("DatabaseHelper", "cat db :" + cursor.getString(1));
				Category category = new Category();
				category.setId(Integer.parseInt(cursor.getString(0)));
				category.setName(cursor.getString(1));
				category.setParentId(Integer.parseInt(cursor.getString(2)));
				category.setColor(cursor.getString(3));
				// Categories with an empty name are skipped; getCategoryIdsWithoutTitle returns
				// their ids.
				if (!category.getName().equals("")) {
					categoryList.add(category);
				}
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		Log.d("DatabaseHelper", "cats count:" + categoryList.size());
		cursor.close();
		db.close();
		return categoryList;
	}
	
	// Getting categories Count
	public int countCategories() {
		int count = 0;
		// COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives
		// 0. The same holds for every count method below.
		String countQuery = "SELECT COUNT(*) FROM " + CAT_TABLE;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		count = cursor.getInt(0);
		cursor.close();
		db.close();
		// return count
		return count;
	}

	public int countNewsletters(){
		int count = 0;
		String countQuery = "SELECT COUNT(*) FROM " + NEWSLETTER_TABLE;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		count = cursor.getInt(0);
		cursor.close();
		db.close();
		// return count
		return count;
	}

	public int countPages(){
		int count = 0;
		String countQuery = "SELECT COUNT(*) FROM " + PAGE_TABLE;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		count = cursor.getInt(0);
		cursor.close();
		db.close();
		// return count
		return count;
	}
	
	
	// Getting contents Count
	public int countContents() {
		int count = 0;
		String countQuery = "SELECT COUNT(*) FROM " + CONTENT_TABLE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		count = cursor.getInt(0);
		cursor.close();
		db.close();
		// return count
		return count;
	}
	
	
	// Adding new newsletter
	public void insertNewsletter(NewsItem newsletter) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(NEWSLETTER_COLUMNS[0], newsletter.getId());
		values.put(NEWSLETTER_COLUMNS[1], newsletter.getTitle());
		// Newsletter fields go in by position: summary is stored in imageUrl.
		// getNewsletter and getAllNewsletters read them back at the same positions.
		values.put(NEWSLETTER_COLUMNS[2], newsletter.getBody());
		values.put(NEWSLETTER_COLUMNS[3], newsletter.getDate());
		values.put(NEWSLETTER_COLUMNS[4], newsletter.getSummary());
		// Fails for an id already present, as in insertContent; updateNewsletter handles existing
		// rows.
		db.insert(NEWSLETTER_TABLE, null, values);
		db.close(); 
	}

	// Adding new page
	public void insertPage(Notice page) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Same mapping as insertNewsletter: summary in imageUrl.
		values.put(PAGE_COLUMNS[0], page.getId());
		values.put(PAGE_COLUMNS[1], page.getTitle());
		values.put(PAGE_COLUMNS[2], page.getBody());
		values.put(PAGE_COLUMNS[3], page.getDate());
		values.put(PAGE_COLUMNS[4], page.getSummary());
		db.insert(PAGE_TABLE, null, values);
		db.close();
	}
	
	public NewsItem getNewsletter(int id) {
		NewsItem newsletter = new NewsItem();
		
		SQLiteDatabase db = this.getReadableDatabase();
		// NEWSLETTER_COLUMNS follows the table order, so the indexes here equal those in
		// getAllNewsletters. The id must exist: with no match, moveToFirst returns false and the
		// reads below throw.
		Cursor cursor = db.query(NEWSLETTER_TABLE, NEWSLETTER_COLUMNS, " id=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			newsletter.setId(Integer.parseInt(cursor.getString(0)));
			newsletter.setTitle(cursor.getString(1));
			newsletter.setBody(cursor.getString(2));
			newsletter.setDate(cursor.getString(3));
			newsletter.setSummary(cursor.getString(4));
		}
		cursor.close();
		db.close();
		return newsletter;
	}
	
	/**
	 * Same steps as getNewsletter on the pages table, with the same need for an existing id.
	 */
	public Notice getPage(int id) {
		Notice page = new Notice();
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(PAGE_TABLE, PAGE_COLUMNS, " id=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		page.setId(Integer.parseInt(cursor.getString(0)));
		page.setTitle(cursor.getString(1));
		page.setBody(cursor.getString(2));
		page.setDate(cursor.getString(3));
		page.setSummary(cursor.getString(4));
		}
		cursor.close();
		db.close();
		return page;
	}
	
	// Deleting single newsletter
	public int deleteNewsletter(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		int status=db.delete(NEWSLETTER_TABLE, " id=?",new String[] { String.valueOf(id) });
		db.close();
		return status;
	}
	
	
	// Deleting single page
	public int deletePage(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		int status=db.delete(PAGE_TABLE, " id=?",new String[] { String.valueOf(id) });
		db.close();
		return status;
	}
	
	// Getting All newsletters
	public List<NewsItem> getAllNewsletters() {
		// Sorted by the created string, newest first. Empty titles are skipped, and
		// getNewsletterIdsWithoutTitle returns their ids.
		List<NewsItem> itemList = new ArrayList<NewsItem>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + NEWSLETTER_TABLE+" order by created desc";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Log.d("DatabaseHelper", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				try {
					NewsItem item = new NewsItem();
				item.setId(Integer.parseInt(cursor.getString(0)));
				item.setTitle(cursor.getString(1));
				item.setBody(cursor.getString(2));
				item.setDate(cursor.getString(3));
				item.setSummary(cursor.getString(4));
				if(!item.getTitle().equals("")){
					itemList.add(item);
				}
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			Log.d("DatabaseHelper", itemList.size() + " getAllNewsLetters");
		}
		cursor.close();
		db.close();
		
		// return item list
		return itemList;
	}
	
	// Getting All pages
	public List<Notice> getAllPages() {
		// Unlike getAllNewsletters, no ordering is requested here, so pages come back in whatever
		// order SQLite returns them.
		List<Notice> itemList = new ArrayList<Notice>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + PAGE_TABLE;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Log.d("DatabaseHelper", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				try {
					Notice item = new Notice();
				item.setId(Integer.parseInt(cursor.getString(0)));
				item.setTitle(cursor.getString(1));
				item.setBody(cursor.getString(2));
				item.setDate(cursor.getString(3));
				item.setSummary(cursor.getString(4));
				if (!item.getTitle().equals("")) {
					itemList.add(item);
				}
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			Log.d("DatabaseHelper", itemList.size() + " getAllPages");
		}
		cursor.close();
		db.close();
		
		// return item list
		return itemList;
	}

	// Searching contents by title or body
	public List<Content> searchContents(String query){
		List<Content> contentList = new ArrayList<Content>();
		// The body column holds the full text (see insertContent), so this matches title or full
		// text. LIKE ignores case for ASCII letters only, and any % or _ inside query acts as a
		// wildcard.
		String selectQuery = "SELECT * FROM " + CONTENT_TABLE+" WHERE title LIKE ? OR body LIKE ?";
		// With query "net" the pattern is "%net%", matching titles such as "Internet". An empty
		// query gives "%%", which matches every row whose title or body is not null. The pattern
		// is passed as bound arguments, not spliced into the SQL, and results are unordered with
		// empty titles kept.
		String pattern = "%" + query + "%";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Log.d("DatabaseHelper", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, new String[] { pattern, pattern });
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				try {
					Content content = new Content();
				content.setId(Integer.parseInt(cursor.getString(0)));
				content.setTitle(cursor.getString(1));
				content.setIntroText(cursor.getString(2));
				content.setFullText(cursor.getString(3));
				content.setCategoryId(Integer.parseInt(cursor.getString(4)));
				content.setDate(cursor.getString(5));
				content.setFeatured(Integer.parseInt(cursor.getString(6)));
				content.setFavorite(Integer.parseInt(cursor.getString(7)));
				content.setViews(Integer.parseInt(cursor.getString(8)));
				content.setPermalink(cursor.getString(9));
				content.setImageUrl(cursor.getString(10));
				contentList.add(content);
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			Log.d("DatabaseHelper", contentList.size() + " searchQuery");
		}
		cursor.close();
		db.close();
		
		// return content list
		return contentList;
	}


	// Counting categories with the given id
	public int countCategoryById(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// id is the primary key, so the count is 0 or 1. That makes it an existence check, for
		// example when choosing between insertCategory, which fails on an existing id, and
		// updateCategory.
		String countQuery = "SELECT COUNT(*) FROM "+CAT_TABLE+" WHERE id = " + id;
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
	
	// Counting newsletters with the given id
	public int countNewsletterById(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Same 0-or-1 existence check for newsletters, pairing with insertNewsletter and
		// updateNewsletter.
		String countQuery = "SELECT COUNT(*) FROM "+NEWSLETTER_TABLE+" WHERE id = " + id;
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
	
	// Counting pages with the given id
	public int countPageById(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Same 0-or-1 existence check for pages, pairing with insertPage and updatePage.
		String countQuery = "SELECT COUNT(*) FROM "+PAGE_TABLE+" WHERE id = " + id;
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
	
	
	
	// Counting contents with the given id
	public int countContentById(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Same 0-or-1 existence check for contents. A result of 1 is what getContent needs before
		// it can read a row.
		String countQuery = "SELECT COUNT(*) FROM "+CONTENT_TABLE+" WHERE id = " + id;
		Cursor cursor = db.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
	
	// Getting ids of all contents with empty title content
	public List<Integer> getContentIdsWithoutTitle() {
		List<Integer> contentIds = new ArrayList<Integer>();
		
		// Matches only titles equal to '', not NULL ones, since NULL = '' is not true in SQL.
		// These are the rows that getAllContents and getContentsPage leave out.
		String countQuery = "SELECT id FROM "+CONTENT_TABLE+" WHERE title = ''";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try{
					contentIds.add(cursor.getInt(0));
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return contentIds;
	}
	
	// Getting ids of all newsletters with empty title content
	public List<Integer> getNewsletterIdsWithoutTitle() {
		List<Integer> newsletterIds = new ArrayList<Integer>();
		
		// Returns the ids of the newsletters that getAllNewsletters skips for an empty title.
		String countQuery = "SELECT id FROM "+NEWSLETTER_TABLE+" WHERE title = ''";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
				newsletterIds.add(cursor.getInt(0));
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return newsletterIds;
	}
	
	
	// Getting ids of all pages with empty title content
	public List<Integer> getPageIdsWithoutTitle() {
		List<Integer> pageIds = new ArrayList<Integer>();
		
		// Returns the ids of the pages that getAllPages skips for an empty title.
		String countQuery = "SELECT id FROM "+PAGE_TABLE+" WHERE title = ''";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					pageIds.add(cursor.getInt(0));
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return pageIds;
	}
	
	// Getting ids of all categories with empty title content
	public List<Integer> getCategoryIdsWithoutTitle() {
		List<Integer> catIds = new ArrayList<Integer>();
		
		// title here holds category names, as written by insertCategory.
		String countQuery = "SELECT id FROM "+CAT_TABLE+" WHERE title = ''";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					catIds.add(cursor.getInt(0));
				}catch (SQLiteException e){
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return catIds;
	}
	
	
	// Updating single content
	public void updateContent(Content content) {
		// Uses the same position mapping as insertContent, views into authorId included. id is set
		// to its own value, so the row keeps its key. If no row has that id, update changes
		// nothing and no row is inserted.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(CONTENT_COLUMNS[0], content.getId());
		values.put(CONTENT_COLUMNS[1], content.getTitle());
		values.put(CONTENT_COLUMNS[2], content.getIntroText());
		values.put(CONTENT_COLUMNS[3], content.getFullText());
		values.put(CONTENT_COLUMNS[4], content.getCategoryId());
		values.put(CONTENT_COLUMNS[5], content.getDate());
		values.put(CONTENT_COLUMNS[7], content.getFeatured());
		values.put(CONTENT_COLUMNS[8], content.getFavorite());
		values.put(CONTENT_COLUMNS[6], content.getViews());
		values.put(CONTENT_COLUMNS[9], content.getPermalink());
		values.put(CONTENT_COLUMNS[10], content.getImageUrl());
		
		// updating row
		db.update(CONTENT_TABLE, values, "id = ?", new String[] { String.valueOf(content.getId())});
		db.close();
		
	}
	
	// Updating single category
	public void updateCategory(Category category) {
		// Same name-to-title and color-to-imageUrl mapping as insertCategory; a missing id changes
		// nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(CATEGORY_COLUMNS[0], category.getId());
		values.put(CATEGORY_COLUMNS[1], category.getName());
		values.put(CATEGORY_COLUMNS[2], category.getParentId());
		values.put(CATEGORY_COLUMNS[3], category.getColor());
		
		// updating row
		db.update(CAT_TABLE, values, "id = ?", new String[] { String.valueOf(category.getId()) });
		db.close();
	}
	
	// Updating single newsletter
	public void updateNewsletter(NewsItem newsletter) {
		// Same positions as insertNewsletter, summary into imageUrl; a missing id changes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(NEWSLETTER_COLUMNS[0], newsletter.getId());
		values.put(NEWSLETTER_COLUMNS[1], newsletter.getTitle());
		values.put(NEWSLETTER_COLUMNS[2], newsletter.getBody());
		values.put(NEWSLETTER_COLUMNS[3], newsletter.getDate());
		values.put(NEWSLETTER_COLUMNS[4], newsletter.getSummary());
		
		// updating row
		db.update(NEWSLETTER_TABLE, values, "id = ?", new String[] { String.valueOf(newsletter.getId()) });
		db.close();
		
	}
	// Updating single page
	public void updatePage(Notice page) {
		// Same positions as insertPage, summary into imageUrl; a missing id changes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(PAGE_COLUMNS[0], page.getId());
		values.put(PAGE_COLUMNS[1], page.getTitle());
		values.put(PAGE_COLUMNS[2], page.getBody());
		values.put(PAGE_COLUMNS[3], page.getDate());
		values.put(PAGE_COLUMNS[4], page.getSummary());
		
		// updating row
		db.update(PAGE_TABLE, values, "id = ?", new String[] { String.valueOf(page.getId()) });
		db.close();
		
	}
	
	// Deleting all contents of a category
	public int deleteContentsByCatId(int categoryId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is bound as a string and compared with the TEXT catId column. Returns the number
		// of rows removed, 0 when the category had no contents.
		int status=db.delete(CONTENT_TABLE, " catId=?",new String[] { String.valueOf(categoryId) });
		db.close();
		return status;
	}

}
